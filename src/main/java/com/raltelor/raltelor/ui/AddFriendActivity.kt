/*
 * Shows the add-friend screen by passing the content from AddFriendActivityComposables straight to
 * setContent. The activity keeps no state of its own.
 */
package com.raltelor.raltelor.ui

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class AddFriendActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = AddFriendActivityComposables.addFriendScreen)
    }
}
