/*
 * Backs a user profile screen for one user id. refresh loads the profile and that user's posts
 * into state flows the UI observes, while the loading and error flows track the fetch. blockUser
 * and reportUser act on the loaded profile, so they do nothing until refresh has filled user.
 * reportUser builds a bottom sheet of reasons in code and passes the chosen label to submitReport.
 * deletePost removes a post locally at once and restores the earlier list if the server call fails
 * or answers false. Requests run blocking on the IO dispatcher inside viewModelScope, so they are
 * cancelled along with the ViewModel.
 */
package com.raltelor.raltelor.ui

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import api.ApiPostsRepository
import api.Post
import api.UserSession
import api.str
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * userId is fixed for the ViewModel's life and is used both in the profile URL and as the key for
 * the posts query.
 */
class UserProfileViewModel(private val userId: Int) : ViewModel() {
    /**
     * Stays null until a profile response contains a user object; a response without one leaves
     * any earlier value in place.
     */
    private val _user = MutableStateFlow<UserInfo?>(null)
    val user: StateFlow<UserInfo?> = _user

    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    val posts: StateFlow<List<Post>> = _posts

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    /**
     * Holds the message of the latest failure from refresh; each refresh clears it to null before
     * fetching.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /**
     * Shared by the block and report requests.
     */
    private val client = OkHttpClient()

    /**
     * Each call launches a new coroutine, so overlapping calls can interleave their writes to the
     * flows.
     */
    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            _loading.value = true
            _error.value = null
            try {
                // Fetch user profile: /yonghuxinxi/{user_id}/profile
                OkHttpClient().newCall(
                    Request.Builder()
                        .url("https://app.example/apind/yonghuxinxi/$userId/profile")
                        .addHeader("x-session-id", UserSession.getSessionId() ?: "")
                        .build()
                ).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    // JSONObject throws on an empty or non-JSON body (a missing body becomes empty
                    // through orEmpty); the catch below records that as the error and the posts
                    // fetch is skipped.
                    val json = JSONObject(text)
                    // optJSONObject gives null when "user" is absent or not an object, and then
                    // user keeps its previous value.
                    val u = json.optJSONObject("user")
                    if (u != null) {
                        _user.value = UserInfo(
                            user_id = u.optInt("user_id"),
                            username = u.optString("username"),
                            avatar = u.str("avatar_url"),
                            nicheng = u.optString("nicheng", null),
                            bio = u.optString("bio", null)
                        )
                    }
                }
                // Fetch the user's posts
                val result = ApiPostsRepository.getUserPosts(userId.toString())
                // Only the list from the pair is kept. A failure sets the error without throwing,
                // so the previous posts remain and finally still clears loading.
                result.onSuccess { (list, _) ->
                    _posts.value = list
                }.onFailure { e -> _error.value = e.message }
                
            } catch (e: Exception) {
                // Catches network and parse errors from either fetch; posts and user stay as they
                // were.
                _error.value = e.message
            } finally {
                // Runs on every path, so loading returns to false even after an exception.
                _loading.value = false
            }
        }
    }

    fun blockUser(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            val me = UserSession.getUserId()
            // With no loaded profile the coroutine ends here, with no request and no toast.
            val target = _user.value?.user_id ?: return@launch
            val body = JSONObject().put("user_id", me).put("blocked_user_id", target).toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url("https://app.example/api/block_user")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("x-session-id", UserSession.getSessionId() ?: "")
                .build()
            // Only IOException is caught; a non-success status still produces a message, one that
            // carries the status code, e.g. 403.
            val msg = try {
                client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) "已拉黑该用户" else "拉黑失败(${resp.code})"
                }
            } catch (e: IOException) {
                "网络异常: ${e.message}"
            }
            // The toast has to be shown on the main thread, hence the switch away from IO.
            withContext(Dispatchers.Main) { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Unlike the other actions this builds views directly, so it must be called on the main
     * thread. It returns silently with no loaded profile and shows a toast when the session user
     * id is blank.
     */
    fun reportUser(context: Context) {
        val me = UserSession.getUserId()
        val target = _user.value?.user_id ?: return
        if (me.isBlank()) { Toast.makeText(context, "请先登录再投诉", Toast.LENGTH_SHORT).show(); return }
        // Each label is sent verbatim as the report reason, so editing this text changes what the
        // server receives.
        val items = arrayOf(
            "色情低俗","政治敏感","诈骗信息","不友善、引战","饭圈乱象","低差广告","导流到站外","诱导关注、点赞","违法违规"
        )
        val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(context)
        val root = android.widget.LinearLayout(context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // These padding values are raw pixels, not dp.
            setPadding(24, 16, 24, 16)
            setBackgroundColor(android.graphics.Color.WHITE)
        }
        val title = android.widget.TextView(context).apply {
            text = "投诉该用户"
            textSize = 18f
            setPadding(0, 0, 0, 12)
            setTextColor(android.graphics.Color.BLACK)
            gravity = android.view.Gravity.CENTER
        }
        root.addView(title)
        items.forEach { label ->
            val tv = android.widget.TextView(context).apply {
                text = label
                textSize = 16f
                setPadding(0, 18, 0, 18)
                setTextColor(android.graphics.Color.BLACK)
                gravity = android.view.Gravity.CENTER
                // Dismisses before submitting, so the sheet closes whatever the request's outcome.
                setOnClickListener {
                    dialog.dismiss()
                    submitReport(me, target, context, label)
                }
            }
            root.addView(tv)
        }
        val cancel = android.widget.TextView(context).apply {
            text = "取消"
            textSize = 16f
            setPadding(0, 14, 0, 14)
            setTextColor(android.graphics.Color.GRAY)
            gravity = android.view.Gravity.CENTER
            setOnClickListener { dialog.dismiss() }
        }
        root.addView(cancel)
        dialog.setContentView(root)
        // 顶部圆角
        dialog.setOnShowListener {
            // Looked up once the dialog is shown, when the Material sheet container exists; if it
            // is null, only the window background is changed.
            val sheet = dialog.findViewById<android.widget.FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            sheet?.let {
                // Converts 16dp to pixels; at density 2.0 this gives 32px.
                val radius = 16f * context.resources.displayMetrics.density
                val bg = android.graphics.drawable.GradientDrawable()
                bg.setColor(android.graphics.Color.WHITE)
                // cornerRadii takes x,y pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the two top corners are rounded.
                bg.cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
                it.background = bg
                it.clipToOutline = true
            }
            // A transparent window background lets the rounded corners show through.
            dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
        dialog.show()
    }

    /**
     * me and target are the values captured when the sheet was built, not re-read at tap time.
     */
    private fun submitReport(me: String, target: Int, context: Context, reason: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val json = JSONObject()
                .put("user_id", me)
                .put("post_id", target) // target user id is sent under the post_id key
                .put("reason", reason)
                .put("target_type", "user")
                .toString()
            val body = json.toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url("https://app.example/api/report_post")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("x-session-id", UserSession.getSessionId() ?: "")
                .build()
            // Maps the response to a message the same way blockUser does.
            val msg = try {
                client.newCall(req).execute().use { resp ->
                    if (resp.isSuccessful) "投诉已提交，我们将尽快审核处理" else "投诉失败(${resp.code})"
                }
            } catch (e: IOException) { "网络异常: ${e.message}" }
            withContext(Dispatchers.Main) { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
        }
    }

    fun deletePost(context: Context, post: Post) {
        // A post without an id cannot be deleted; the list is left untouched.
        val postId = post.id ?: run {
            Toast.makeText(context, "帖子ID无效，删除失败", Toast.LENGTH_SHORT).show()
            return
        }
        val me = UserSession.getUserId()
        if (me.isBlank()) {
            Toast.makeText(context, "请先登录后再删除帖子", Toast.LENGTH_SHORT).show()
            return
        }

        // Snapshot kept so both failure branches can restore the list exactly as it was before the
        // removal.
        val previous = _posts.value
        // 本地先移除
        _posts.value = previous.filter { !(it.id != null && it.id == postId) }

        viewModelScope.launch(Dispatchers.IO) {
            // The Boolean in the result separates a server refusal (false) from a thrown or failed
            // call.
            val res = ApiPostsRepository.deletePost(UserSession.getUserId(), postId)
            // Handled on the main thread so the toasts can be shown alongside the rollback.
            withContext(Dispatchers.Main) {
                res.onSuccess { ok ->
                    if (ok) {
                        Toast.makeText(context, "已删除帖子", Toast.LENGTH_SHORT).show()
                    } else {
                        // 回滚
                        _posts.value = previous
                        Toast.makeText(context, "服务器删除失败", Toast.LENGTH_SHORT).show()
                    }
                }.onFailure {
                    // 回滚
                    _posts.value = previous
                    Toast.makeText(context, it.message ?: "删除失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
