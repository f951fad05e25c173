package com.raltelor.raltelor.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import api.UserSession
import com.raltelor.raltelor.ChatActivity

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactsScreen(model: ContactsViewModel = viewModel()) {
    val context = LocalContext.current
    val friends by model.friends.collectAsState()
    val requests by model.incomingRequests.collectAsState()

    // Keyed on Unit, so this runs once when the screen enters composition, not on recomposition.
    // The listener only reacts to later changes, so the first load has to come from here.
    LaunchedEffect(Unit) { model.refreshFriends() }
    // Reload the list whenever the session reports a friend change
    DisposableEffect(Unit) {
        // The lambda is kept in a val so that onDispose removes the very instance that was added.
        // A fresh lambda there would leave this listener registered after the screen is gone.
        val listener = { model.refreshFriends() }
        UserSession.addFriendListener(listener)
        onDispose { UserSession.removeFriendListener(listener) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("好友列表") },
                navigationIcon = {
                    IconButton(onClick = { (context as? ComponentActivity)?.finish() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { inner ->
        if (friends.isEmpty() && requests.isEmpty()) {
            // The placeholder shows only when both lists are empty. If either list has entries,
            // the list is shown instead.
            Box(Modifier.padding(inner).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无好友与申请", fontWeight = FontWeight.Medium)
            }
        } else {
            LazyColumn(
                Modifier
                    .padding(inner)
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                if (requests.isNotEmpty()) {
                    item { Text("好友申请", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp)) }
                    items(requests) { u ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(u.nickname, Modifier.weight(1f))
                            // The row is not removed here. It disappears only when the model's
                            // incomingRequests flow emits without this user.
                            TextButton(onClick = { model.acceptRequest(u.user_id) }) {
                                Text("接受")
                            }
                        }
                    }
                    // The divider sits inside the requests branch, so it appears only when there
                    // is at least one request.
                    item { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }
                }
                if (friends.isNotEmpty()) {
                    item { Text("我的好友", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp)) }
                    items(friends) { f ->
                        Text(
                            f.nickname,
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The extra keys are plain strings, so they must stay
                                    // identical to the names the receiving activity reads.
                                    val intent = Intent(context, ChatActivity::class.java)
                                    intent.putExtra("otherId", f.user_id)
                                    intent.putExtra("nickname", f.nickname)
                                    context.startActivity(intent)
                                }
                        )
                    }
                }
            }
        }
    }
}
