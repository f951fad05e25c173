/*
 * Hosts a Compose settings screen with two rows: one opens AccountSecurityActivity, the other asks
 * the user to confirm logout. AccountSettingsScreen keeps only the dialog flag and reports actions
 * through three callbacks. The activity wires these to finish, to navigation, and to
 * UserSession.clearSession followed by finish. The title, back icon and dialog texts come from
 * AccountSettingsActivityComposables.
 */
package com.raltelor.raltelor.ui

import android.content.Intent
import android.os.Bundle

import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import api.UserSession

class AccountSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn edge to edge. The Scaffold padding applied to the Column keeps the rows
        // clear of the top bar and the system bars.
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

/**
 * 设置页：账号与安全、退出登录（先弹框确认）。
 */
@Composable
fun AccountSettingsScreen(
    onBackClick: () -> Unit,
    onSecurityClick: () -> Unit,
    onLogoutClick: () -> Unit
) {
    // remember keeps the flag across recompositions but not across configuration changes. For
    // example, rotating the screen while the dialog is open brings the screen back without it.
    var showLogoutDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = AccountSettingsActivityComposables.titleText,
                navigationIcon = {
                    IconButton(onClick = onBackClick, content = AccountSettingsActivityComposables.backIcon)
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // clickable comes before padding, so the whole padded row area responds to taps, not
            // just the text.
            Text(
                "账号与安全",
                modifier = Modifier.fillMaxWidth().clickable(onClick = onSecurityClick).padding(16.dp)
            )
            HorizontalDivider()
            // A tap only raises the dialog flag. Nothing is cleared until the user confirms in the
            // dialog.
            Text(
                "退出登录",
                color = Color.Red,
                modifier = Modifier.fillMaxWidth().clickable { showLogoutDialog = true }.padding(16.dp)
            )
        }
    }

    // The dialog sits outside the Scaffold and is shown whenever the flag is true. An outside tap
    // or back press (via onDismissRequest) and the cancel button both reset the flag. Confirm also
    // resets the flag before calling onLogoutClick, so the dialog closes whatever the callback
    // does.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            text = AccountSettingsActivityComposables.logoutConfirmText,
            confirmButton = {
                TextButton(
                    onClick = {
                        showLogoutDialog = false
                        onLogoutClick()
                    },
                    content = AccountSettingsActivityComposables.logoutLabel
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showLogoutDialog = false },
                    content = AccountSettingsActivityComposables.cancelLabel
                )
            }
        )
    }
}
