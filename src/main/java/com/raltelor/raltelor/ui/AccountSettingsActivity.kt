package com.raltelor.raltelor.ui

import android.content.Intent
import android.os.Bundle

import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme

import api.UserSession

class AccountSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the Compose content lays out edge to edge.
        enableEdgeToEdge()
        setContent {
            MaterialTheme {
                AccountSettingsScreen(
                    onBackClick = { finish() },
                    onSecurityClick = { startActivity(Intent(this, AccountSecurityActivity::class.java)) },
                    onLogoutClick = {
                        UserSession.clearSession(this)
                        finish()
                    }
                )
            }
        }
    }
}
