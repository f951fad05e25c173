/*
 * Shows a login form, checks that both fields are filled, and sends the credentials through
 * ApiAuth.login, whose callback is turned into a suspending call inside lifecycleScope. A
 * successful response stores session_id and user_id in the "app_prefs" shared preferences and
 * clears the form. A UserSession state listener is added in onCreate and removed in onDestroy, and
 * it clears both fields whenever the reported state is logged out. The register link replaces the
 * current container with SmsRegisterFragment on the back stack.
 */
package com.raltelor.raltelor.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import api.ApiAuth
import api.UserSession
import com.raltelor.raltelor.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class LoginFragment : Fragment() {

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var progress: ProgressBar
    private lateinit var tvRegister: TextView

    // Session状态监听器：任何地方退出登录都会清空表单
    private val logoutListener: (Boolean) -> Unit = { loggedIn ->
        if (!loggedIn) {
            // 清空输入框（UI线程）
            activity?.runOnUiThread {
                // The listener is added in onCreate, before onCreateView assigns these views, so a
                // logout event at that point must skip clearing them.
                if (::etUsername.isInitialized) etUsername.text.clear()
                if (::etPassword.isInitialized) etPassword.text.clear()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 注册登录状态监听
        UserSession.addStateListener(logoutListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This is the same stored lambda instance that onCreate added, so the removal matches it.
        UserSession.removeStateListener(logoutListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_login, container, false)
        etUsername = v.findViewById(R.id.etUsername)
        etPassword = v.findViewById(R.id.etPassword)
        btnLogin = v.findViewById(R.id.btnLogin)
        progress = v.findViewById(R.id.progressBar)
        tvRegister = v.findViewById(R.id.tvRegister)

        // 输入法“完成”触发登录
        etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin()
                // Returning true consumes the Done action. Any other action id returns false and
                // is left to default handling.
                true
            } else false
        }

        // 点击空白收起键盘
        v.findViewById<View>(R.id.loginRoot).setOnClickListener { hideKeyboard() }
        setupListeners()
        return v
    }

    private fun setupListeners() {
        btnLogin.setOnClickListener { doLogin() }

        tvRegister.setOnClickListener {
            // 跳到短信注册页
            // 根据当前父 Fragment 类型选择容器ID
            val containerId = if (parentFragment is MineFragment) R.id.mine_container_inner else R.id.container
            
            // addToBackStack(null) lets Back pop the register page and show this form again, using
            // the popEnter and popExit animations.
            parentFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right,  // enter
                    R.anim.slide_out_left,  // exit
                    R.anim.slide_in_left,   // popEnter（返回时进入的动画）
                    R.anim.slide_out_right  // popExit（返回时退出的动画）
                )
                .replace(containerId, SmsRegisterFragment())
                .addToBackStack(null)
                .commit()
        }
    }

    private fun doLogin() {
        val username = etUsername.text.toString().trim()
        // Both values are trimmed, so "  abc " is sent as "abc" and a field with only spaces
        // counts as empty in the check below.
        val password = etPassword.text.toString().trim()

        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(requireContext(), "请输入手机号和密码", Toast.LENGTH_SHORT).show()
            return
        }

        // The button stays disabled while a request is pending, and the finally block turns it
        // back on.
        btnLogin.isEnabled = false
        progress.visibility = View.VISIBLE

        // 使用 lifecycleScope + coroutine 自动取消，避免泄漏
        val ctx = requireContext().applicationContext
        // The code after the suspension runs on Main, so it can touch views and show toasts
        // directly.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                // If lifecycleScope cancels this coroutine while the request is pending, the late
                // callback returns without resuming.
                val result = suspendCancellableCoroutine<Result<ApiAuth.LoginResponse>> { cont ->
                    ApiAuth.login(ctx, username, password) { r ->
                        if (cont.isCancelled) return@login
                        cont.resume(r)
                    }
                }

                // If the fragment is no longer attached, all result handling is skipped. The
                // finally block still runs.
                if (!isAdded) return@launch

                result.onSuccess { resp ->
                    if (resp.success) {
                        Toast.makeText(ctx, "登录成功", Toast.LENGTH_SHORT).show()
                        // 保存会话信息到 SharedPreferences
                        val sp = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                        // apply() saves these values to disk in the background and does not wait
                        // for the write.
                        sp.edit().putString("session_id", resp.session_id)
                            .putString("user_id", resp.user_id)
                            .apply()

                        // 键盘隐藏并清空输入框
                        hideKeyboard()
                        etUsername.text.clear()
                        etPassword.text.clear()
                    } else {
                        // If the server gives no message, a fixed wrong-credentials text is shown.
                        Toast.makeText(ctx, resp.message ?: "账号或密码错误", Toast.LENGTH_SHORT).show()
                    }
                }.onFailure { e ->
                    Toast.makeText(ctx, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                if (isAdded) {
                    btnLogin.isEnabled = true
                    progress.visibility = View.GONE
                }
            }
        }
    }

    private fun hideKeyboard() {
        // 收起软键盘与焦点
        etUsername.clearFocus()
        etPassword.clearFocus()
        view?.clearFocus()
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // If the fragment has no view, the token of the activity's focused view is used. If
        // neither exists, nothing is hidden.
        val token = view?.windowToken ?: activity?.currentFocus?.windowToken
        if (imm != null && token != null) {
            imm.hideSoftInputFromWindow(token, 0)
        }
    }
}
