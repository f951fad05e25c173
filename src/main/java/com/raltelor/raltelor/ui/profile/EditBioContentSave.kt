/*
 * Saves the trimmed bio through the profile API. On success it shows a toast and goes back; on
 * failure it rolls the bio back and alerts.
 */
package com.raltelor.raltelor.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import api.ProfileApi
import api.UserSession

internal suspend fun editBioContentSave(
  trimmed: String,
  saving: MutableState<Boolean>,
  context: Context,
  onBack: () -> Unit,
  previous: String?,
  maxLen: Int,
  onAlert: (String) -> Unit,
  text: MutableState<String>
) {
  val result = ProfileApi.updateProfileFields(
    UserSession.getSessionId(),
    mapOf<String, Any?>("bio" to trimmed)
  )
  // Cleared before branching so the saving flag resets whatever the result.
  saving.value = false
  if (result.isSuccess) {
    UserSession.markProfileFieldWriteDone(context)
    Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
    onBack()
  }
  result.exceptionOrNull()?.let { e ->
    UserSession.rollbackProfileBio(context, previous)
    // A null previous bio restores as empty, cut to maxLen so the editor's limit still holds.
    text.value = (previous ?: "").take(maxLen)
    UserSession.markProfileFieldWriteDone(context)
    onAlert(e.message ?: "保存失败")
  }
}
