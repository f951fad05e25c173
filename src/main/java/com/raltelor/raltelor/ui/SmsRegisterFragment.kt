/*
 * Registers a user with phone number, SMS code and password, then logs in with the same phone and
 * password and pops the back stack on success. Text watchers on all three fields call
 * checkButtonStates on every edit, and that method decides whether the get-code and register
 * buttons are enabled. A successful code request starts a 60-second countdown, and a non-null
 * countDownTimer tells checkButtonStates to leave the get-code button alone while it runs.
 * registerAndLogin chains ApiAuth.register and then ApiAuth.login, moves each callback onto the
 * main thread through lifecycleScope, and wraps the work in setLoading.
 */
package com.raltelor.raltelor.ui

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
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
import api.ApiSmsRepository
import com.raltelor.raltelor.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 手机验证码注册 Fragment
 * 支持发送验证码、倒计时、完整注册与自动登录跳转
 */
class SmsRegisterFragment : Fragment() {

    private lateinit var etPhone: EditText
    private lateinit var etSmsCode: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnGetCode: Button
    private lateinit var btnRegister: Button
    private lateinit var tvError: TextView
    private lateinit var progressLoading: ProgressBar

    /**
     * Non-null only while a countdown runs; onFinish and onDestroyView reset it to null.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_sms_register, container, false)

        // Must run before setupListeners and the editor listener below, since both read the
        // lateinit fields and would throw if these were not yet assigned.
        initViews(view)
        setupListeners()

        // 键盘“完成”键直接触发注册
        etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The Done key follows the same gating as the button, so incomplete input is not
                // submitted; the action is still consumed by returning true.
                if (btnRegister.isEnabled) {
                    registerAndLogin()
                }
                true
            } else {
                false
            }
        }

        // 点击空白处收起键盘
        view.findViewById<View>(R.id.registerRoot).setOnClickListener {
            hideKeyboard()
        }

        return view
    }

    private fun initViews(view: View) {
        etPhone = view.findViewById(R.id.etPhone)
        etSmsCode = view.findViewById(R.id.etSmsCode)
        etPassword = view.findViewById(R.id.etPassword)
        btnGetCode = view.findViewById(R.id.btnGetCode)
        btnRegister = view.findViewById(R.id.btnRegister)
        tvError = view.findViewById(R.id.tvError)
        progressLoading = view.findViewById(R.id.progressLoading)
    }

    private fun setupListeners() {
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                checkButtonStates()
            }
        }

        etPhone.addTextChangedListener(textWatcher)
        etSmsCode.addTextChangedListener(textWatcher)
        etPassword.addTextChangedListener(textWatcher)

        btnGetCode.setOnClickListener {
            sendSmsCode()
        }

        btnRegister.setOnClickListener {
            registerAndLogin()
        }
    }

    /**
     * Recomputed from trimmed text after each edit. For example, "13800000000" is a valid phone
     * (11 characters starting with 1), but "2380000000" is not.
     */
    private fun checkButtonStates() {
        val phoneText = etPhone.text.toString().trim()
        val smsCodeText = etSmsCode.text.toString().trim()
        val passwordText = etPassword.text.toString().trim()

        val isPhoneValid = phoneText.length == 11 && phoneText.startsWith("1")

        // 倒计时中不强制覆盖 btnGetCode 颜色
        if (countDownTimer == null) {
            btnGetCode.isEnabled = isPhoneValid
            btnGetCode.backgroundTintList = requireContext().getColorStateList(
                if (isPhoneValid) android.R.color.holo_blue_light else android.R.color.darker_gray
            )
        }

        // With a valid phone and a non-empty code, password "12345" (5 chars) keeps register
        // disabled, while "123456" enables it.
        val isRegisterEnabled = isPhoneValid && smsCodeText.isNotEmpty() && passwordText.length >= 6
        btnRegister.isEnabled = isRegisterEnabled
        btnRegister.backgroundTintList = requireContext().getColorStateList(
            if (isRegisterEnabled) android.R.color.holo_blue_light else android.R.color.darker_gray
        )
    }

    private fun showError(msg: String) {
        tvError.text = msg
        tvError.visibility = View.VISIBLE
    }

    /**
     * The request runs on Dispatchers.IO, and the result is handled back on the main thread where
     * lifecycleScope launches. Only resp.success == true starts the countdown; false or null shows
     * the error text.
     */
    private fun sendSmsCode() {
        tvError.visibility = View.GONE

        val phone = etPhone.text.toString().trim()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                ApiSmsRepository.requestSmsCode(phone)
            }
            result.onSuccess { resp ->
                if (resp.success == true) {
                    startCountdown()
                    // The server's message is preferred, and the default text is used only when it
                    // is null.
                    Toast.makeText(requireContext(), resp.message ?: "验证码已发送", Toast.LENGTH_SHORT).show()
                } else {
                    showError(resp.message ?: "发送失败，请稍后重试")
                }
            }.onFailure { err ->
                showError("网络请求失败: ${err.message}")
            }
        }
    }

    private fun startCountdown() {
        btnGetCode.isEnabled = false
        btnGetCode.backgroundTintList = requireContext().getColorStateList(android.R.color.darker_gray)

        // Cancelling any earlier timer keeps two timers from writing the button text at once.
        countDownTimer?.cancel()
        // 60000 ms total with 1000 ms ticks. Remaining time is floor-divided, so 59500 ms left
        // shows "59s".
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                btnGetCode.text = "重新获取(${millisUntilFinished / 1000}s)"
            }

            override fun onFinish() {
                btnGetCode.text = "获取验证码"
                // Cleared before checkButtonStates so that call no longer skips the get-code
                // button and re-enables it from the current phone text.
                countDownTimer = null
                checkButtonStates() // 结束后依据当前输入状态强制刷新是否可点击与颜色
            }
        }.start()
    }

    private fun registerAndLogin() {
        tvError.visibility = View.GONE
        setLoading(true)

        val phone = etPhone.text.toString().trim()
        val smsCode = etSmsCode.text.toString().trim()
        val password = etPassword.text.toString().trim()

        // The application context is captured for the callbacks and toasts below so they do not
        // depend on the fragment still being attached.
        val appContext = requireContext().applicationContext

        // The callback is moved to Main. The isAdded check then skips all UI work if the fragment
        // was detached while the request was pending.
        ApiAuth.register(appContext, phone, smsCode, password) { result ->
            lifecycleScope.launch(Dispatchers.Main) {
                if (!isAdded) return@launch
                result.onSuccess { resp ->
                    if (resp.success) {
                        // 注册成功后自动登录
                        ApiAuth.login(appContext, phone, password) { loginResult ->
                            lifecycleScope.launch(Dispatchers.Main) {
                                if (!isAdded) return@launch
                                loginResult.onSuccess { loginResp ->
                                    if (loginResp.success) {
                                        hideKeyboard()
                                        Toast.makeText(appContext, "注册并登录成功", Toast.LENGTH_SHORT).show()
                                        // Loading is left on here because the fragment leaves the
                                        // screen; every failure branch instead calls
                                        // setLoading(false) so the user can retry.
                                        parentFragmentManager.popBackStack()
                                    } else {
                                        showError("自动登录失败，请返回手动登录")
                                        setLoading(false)
                                    }
                                }.onFailure { e ->
                                    showError("登录请求异常: ${e.message}")
                                    setLoading(false)
                                }
                            }
                        }
                    } else {
                        showError(resp.message ?: "注册失败，请检查提交信息")
                        setLoading(false)
                    }
                }.onFailure { e ->
                    showError("注册请求异常: ${e.message}")
                    setLoading(false)
                }
            }
        }
    }

    /**
     * While loading, the register text is emptied so the progress bar shows in its place, and the
     * button is disabled to block a second submit. Turning loading off calls checkButtonStates
     * rather than simply enabling, so the button state matches the current input.
     */
    private fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            btnRegister.text = ""
            progressLoading.visibility = View.VISIBLE
            btnRegister.isEnabled = false
        } else {
            btnRegister.text = "注册并登录"
            progressLoading.visibility = View.GONE
            checkButtonStates()
        }
    }

    /**
     * Clears focus from every field, then hides the soft keyboard. It uses the fragment view's
     * window token and falls back to the activity's focused view; if either the token or the input
     * service is missing, nothing happens.
     */
    private fun hideKeyboard() {
        etPhone.clearFocus()
        etSmsCode.clearFocus()
        etPassword.clearFocus()
        view?.clearFocus()
        // The safe cast and context? yield null instead of throwing when the fragment has no
        // context.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        val token = view?.windowToken ?: activity?.currentFocus?.windowToken
        if (imm != null && token != null) {
            imm.hideSoftInputFromWindow(token, 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the timer so onTick no longer updates a button whose view was destroyed, and
        // clears it so the next view's checkButtonStates sets the get-code button again.
        countDownTimer?.cancel()
        countDownTimer = null
    }
}
