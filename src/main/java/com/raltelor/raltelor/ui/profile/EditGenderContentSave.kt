/*
 * Saves the selected gender label through the profile API. On success it shows a toast and goes
 * back; on failure it rolls back the stored gender and resets the selection before alerting.
 */
package com.raltelor.raltelor.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import api.ProfileApi
import api.UserSession

internal suspend fun editGenderContentSave(
  selection: MutableState<String>,
  saving: MutableState<Boolean>,
  context: Context,
  onBack: () -> Unit,
  previous: String?,
  onAlert: (String) -> Unit,
  options: List<String>
) {
  val labelToSave = selection.value
  val result = ProfileApi.updateProfileFields(
    UserSession.getSessionId(),
    mapOf<String, Any?>("gender" to labelToSave)
  )
  saving.value = false
  if (result.isSuccess) {
    UserSession.markProfileFieldWriteDone(context)
    Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
    onBack()
  }
  result.exceptionOrNull()?.let { e ->
    UserSession.rollbackProfileGender(context, previous)
    // A previous value that is null or not among options falls back to 其他, so the selection stays
    // a valid choice.
    selection.value = previous?.takeIf { it in options } ?: "其他"
    UserSession.markProfileFieldWriteDone(context)
    onAlert(e.message ?: "保存失败")
  }
}
