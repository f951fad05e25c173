package com.raltelor.raltelor.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Another user's profile: extra "user_id" (Int).
 */
class UserProfileActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userId = intent.getIntExtra("user_id", 0)
        setContent {
            AppTheme {
                UserProfileScreen(userId = userId, onBack = { finish() })
            }
        }
    }
}
