package com.raltelor.raltelor.ui.profile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.raltelor.raltelor.ui.AppTheme

/**
 * My profile: nickname, bio, gender and birthday, each edited on its own page.
 */
class MyProfileActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                MyProfileScreen(onClose = { finish() })
            }
        }
    }
}
