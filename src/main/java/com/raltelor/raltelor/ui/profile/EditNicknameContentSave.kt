/*
 * Submits a nickname change and branches on the reply: failure restores the old text and alerts,
 * pending review only toasts and goes back, and other outcomes store the nickname for display
 * before going back.
 */
package com.raltelor.raltelor.ui.profile

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import api.ProfileApi
import api.UserSession

internal suspend fun editNicknameContentSave(
  value: String,
  previous: String?,
  onAlert: (String) -> Unit,
  context: Context,
  onBack: () -> Unit,
  saving: MutableState<Boolean>,
  text: MutableState<String>
) {
  val result = ProfileApi.updateNickname(UserSession.getSessionId(), value)
  saving.value = false
  if (!result.success) {
    text.value = previous ?: ""
    onAlert(result.message ?: "修改失败")
    return
  }
  if (result.ncstatus == "pending_review") {
    Toast.makeText(
      context,
      result.message ?: "昵称含敏感词，已提交审核",
      Toast.LENGTH_SHORT
    ).show()
    onBack()
    return
  }
  // Any non-null status other than approved shows the server message; null or approved falls
  // through to the plain saved path.
  if (result.ncstatus != null && result.ncstatus != "approved") {
    UserSession.setNicknameDisplay(context, value)
    Toast.makeText(context, result.message ?: "操作完成", Toast.LENGTH_SHORT).show()
    onBack()
    return
  }
  UserSession.setNicknameDisplay(context, value)
  Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show()
  onBack()
}
