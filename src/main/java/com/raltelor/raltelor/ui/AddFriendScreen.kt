/*
 * Draws the add-friend screen from AddFriendViewModel state. The search button passes the typed
 * text to searchUser. The loading, error, results and pending flows are collected with
 * collectAsState, so each change recomposes the screen. Each result row's add button calls
 * addFriend and stays disabled while that user's id is in pendingUsers.
 */
package com.raltelor.raltelor.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage

/**
 * Search users by nickname or id and send friend requests.
 */
@Composable
fun AddFriendScreen(model: AddFriendViewModel = viewModel()) {
    // This context is used both to finish the activity and for addFriend.
    val context = LocalContext.current
    val results by model.results.collectAsState()
    val loading by model.loading.collectAsState()
    val error by model.error.collectAsState()
    val pending by model.pendingUsers.collectAsState()
    // remember keeps the query across recompositions but not across a configuration change.
    var query by remember { mutableStateOf("") }

    // Back finishes the screen only when the context is a ComponentActivity; in any other case the
    // tap does nothing.
    Scaffold(
        topBar = {
            TopAppBar(
                title = AddFriendActivityComposables.titleText,
                navigationIcon = {
                    IconButton(
                        onClick = { (context as? ComponentActivity)?.finish() },
                        content = AddFriendActivityComposables.backIcon
                    )
                }
            )
        }
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize().padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the field all the row width left after the spacer and the
                // button.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f),
                    placeholder = AddFriendActivityComposables.searchHint,
                    singleLine = true
                )
                Spacer(Modifier.width(8.dp))
                // The query is passed exactly as typed, even when it is empty.
                Button(
                    onClick = { model.searchUser(query) },
                    content = AddFriendActivityComposables.searchLabel
                )
            }
            // The spinner appears above the list, so the old results stay visible during a search.
            if (loading) CircularProgressIndicator(Modifier.padding(16.dp))
            // A null error shows no text.
            error?.let { Text(it, Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.error) }
            LazyColumn(Modifier.fillMaxSize()) {
                items(results) { u ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Coil loads the avatar from avatarUrl and clips it to a 40dp circle.
                        AsyncImage(
                            model = u.avatarUrl,
                            contentDescription = "头像",
                            modifier = Modifier.size(40.dp).clip(CircleShape)
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(u.nickname)
                            Text("ID: ${u.userId}", style = MaterialTheme.typography.bodySmall)
                        }
                        // Disabled while this user id is in pending, which stops a second request
                        // for the same user.
                        Button(
                            onClick = { model.addFriend(context, u.userId) },
                            enabled = u.userId !in pending,
                            content = AddFriendActivityComposables.addLabel
                        )
                    }
                }
            }
        }
    }
}
