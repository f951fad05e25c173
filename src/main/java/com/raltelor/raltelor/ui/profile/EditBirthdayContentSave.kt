/*
 * Saves the birthday string through the profile API. On success it marks the write done, shows a
 * toast, goes back and returns early; on failure it rolls the stored birthday back and resets the
 * picker calendar.
 */
package com.raltelor.raltelor.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import api.ProfileApi
import api.ProfileDateUtils
import api.UserSession
import java.util.Calendar
import java.util.TimeZone

internal suspend fun editBirthdayContentSave(
  birthday: String,
  saving: MutableState<Boolean>,
  context: Context,
  onBack: () -> Unit,
  previous: String?,
  zone: TimeZone,
  onAlert: (String) -> Unit,
  cal: MutableState<Calendar>
) {
  val result = ProfileApi.updateProfileFields(
    UserSession.getSessionId(),
    mapOf<String, Any?>("birthday" to birthday)
  )
  saving.value = false
  if (result.isSuccess) {
    UserSession.markProfileFieldWriteDone(context)
    Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
    onBack()
    return
  }
  result.exceptionOrNull()?.let { e ->
    UserSession.rollbackProfileBirthday(context, previous)
    // If the previous day is null or calendarFromServerDay yields null, the picker falls back to
    // the current time in zone.
    cal.value = ProfileDateUtils.calendarFromServerDay(previous)
      ?: Calendar.getInstance(zone)
    UserSession.markProfileFieldWriteDone(context)
    onAlert(e.message ?: "保存失败")
  }
}
