/*
 * Lets the user permanently delete their account. Tapping the delete row opens a confirmation
 * dialog. Confirming reads the stored session id, shows the row as busy and calls
 * ApiAuth.deleteAccount. Only a successful result of true clears UserSession and restarts
 * MainActivity in a fresh task. A false result or a request failure only shows a toast.
 */
package com.raltelor.raltelor.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import api.ApiAuth
import api.UserSession

import com.raltelor.raltelor.R

class AccountSecurityActivity : AppCompatActivity() {
    /**
     * These three views are bound in onCreate. They are switched together to show the row as busy
     * or idle.
     */
    private lateinit var flDeleteAccount: FrameLayout
    private lateinit var tvDeleteText: TextView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_security)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        flDeleteAccount = findViewById(R.id.flDeleteAccount)
        tvDeleteText = findViewById(R.id.tvDeleteText)
        progressBar = findViewById(R.id.progressBar)

        flDeleteAccount.setOnClickListener { showConfirmDialog() }
    }

    /**
     * The positive button is fetched after show(), because an AlertDialog's buttons exist only
     * once it is shown. It is tinted red to mark the action as destructive.
     */
    private fun showConfirmDialog() {
        AlertDialog.Builder(this)
            .setTitle("注销账户")
            .setMessage("确认注销账户？此操作不可恢复")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认注销") { _, _ -> deleteAccount() }
            .show()
            .getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(resources.getColor(android.R.color.holo_red_dark, theme))
    }

    private fun deleteAccount() {
        val sp = getSharedPreferences("user_session", MODE_PRIVATE)
        // A missing key and a stored null both become an empty string. That is treated as not
        // logged in, and the method stops before any network call.
        val sessionId = sp.getString("session_id", "") ?: ""

        if (sessionId.isEmpty()) {
            Toast.makeText(this, "登录状态异常，无法注销", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabling the row stops a second tap from sending another delete request while one is
        // pending.
        flDeleteAccount.isEnabled = false
        tvDeleteText.visibility = View.GONE
        progressBar.visibility = View.VISIBLE

        ApiAuth.deleteAccount(this, sessionId) { result ->
            runOnUiThread {
                // The row is reset before the result is checked, so it becomes usable again after
                // every outcome, success or failure.
                flDeleteAccount.isEnabled = true
                tvDeleteText.visibility = View.VISIBLE
                progressBar.visibility = View.GONE

                result.onSuccess { success ->
                    if (success) {
                        UserSession.clearSession(this)
                        Toast.makeText(this, "账户已彻底注销", Toast.LENGTH_SHORT).show()
                        val intent = Intent(this, MainActivity::class.java)
                        // NEW_TASK combined with CLEAR_TASK removes every activity from the back
                        // stack. Pressing back then cannot return to screens of the deleted
                        // account.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    } else {
                        Toast.makeText(this, "注销失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    }
                }.onFailure { e ->
                    Toast.makeText(this, "网络请求失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
