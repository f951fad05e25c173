/*
 * Hosts the contacts page in a Compose Scaffold with a close button, an add-friend action and a
 * five-item bottom bar. ContactsScreen reads friends and incoming requests from ContactsViewModel
 * as StateFlows. It reloads them once on entering composition and again on each UserSession friend
 * notification, and removes its listener on dispose. It shows either an empty-state message or a
 * list with requests first, each with an accept button, then friends, where tapping one opens
 * ChatActivity. ContactsScreen has its own Scaffold and top bar, so it draws inside the outer
 * Scaffold's padded Column.
 */
package com.raltelor.raltelor.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import api.UserSession
import com.raltelor.raltelor.ChatActivity

/**
 * Contacts tab of the five-item bottom bar. The page body is ContactsScreen.
 */
class ContactsActivity : ComponentActivity() {

    /**
     * The opt-in is needed because CenterAlignedTopAppBar is an experimental Material3 API.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // Inside setContent this context is the activity itself, so the Activity cast on the
            // close button succeeds. For any other context the cast gives null and the tap does
            // nothing.
            val context = LocalContext.current
            AppTheme {
                Scaffold(
                    topBar = {
                        CenterAlignedTopAppBar(
                            title = { Text("联系人") },
                            navigationIcon = {
                                IconButton(onClick = { (context as? Activity)?.finish() }) {
                                    // Finishing the activity returns to whatever screen lies below
                                    // it in the back stack.
                                    Icon(Icons.Filled.Close, contentDescription = "返回")
                                }
                            },
                            actions = {
                                IconButton(onClick = {
                                    // 点击 "+" 打开 AddFriendActivity
                                    val intent = Intent(context, AddFriendActivity::class.java)
                                    context.startActivity(intent)
                                }) {
                                    Icon(Icons.Filled.Add, contentDescription = "添加好友")
                                }
                            }
                        )
                    },
                    bottomBar = {
                        // 底部导航分五个选项
                        BottomAppBar(containerColor = MaterialTheme.colorScheme.surface) {
                            // CLEAR_TOP with SINGLE_TOP means that if MainActivity is already in
                            // the task, every activity above it, this one included, is finished.
                            // The existing instance then gets the intent in onNewIntent instead of
                            // a new instance being created.
                            NavigationBarItem(
                                selected = false,
                                onClick = {
                                    // 前往主页 -> 重新开启 MainActivity
                                    context.startActivity(Intent(context, MainActivity::class.java).apply {
                                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    })
                                },
                                icon = { Icon(Icons.Filled.Chat, contentDescription = "消息") },
                                label = { Text("消息") }
                            )
                            // selected = true highlights this tab, and tapping it does nothing.
                            NavigationBarItem(
                                selected = true,
                                onClick = {
                                    // 当前页已经是联系人，无需操作或Toast
                                },
                                icon = { Icon(Icons.Filled.AccountBox, contentDescription = "联系人") },
                                label = { Text("联系人") }
                            )
                            // The campus and explore tabs only show a Toast with their own label.
                            NavigationBarItem(
                                selected = false,
                                onClick = {
                                    Toast.makeText(context, "校园", Toast.LENGTH_SHORT).show()
                                },
                                icon = { Icon(Icons.Filled.School, contentDescription = "校园") },
                                label = { Text("校园") }
                            )
                            NavigationBarItem(
                                selected = false,
                                onClick = {
                                    Toast.makeText(context, "探索", Toast.LENGTH_SHORT).show()
                                },
                                icon = { Icon(Icons.Filled.Explore, contentDescription = "探索") },
                                label = { Text("探索") }
                            )
                            // Started without flags, unlike the messages tab, so this screen stays
                            // below MainActivity's Mine tab in the back stack.
                            NavigationBarItem(
                                selected = false,
                                onClick = {
                                    // 我 -> 打开 MainActivity 的「我的」页
                                    val intent = Intent(context, MainActivity::class.java).putExtra("open_tab", "mine")
                                    context.startActivity(intent)
                                },
                                icon = { Icon(Icons.Filled.Person, contentDescription = "我") },
                                label = { Text("我") }
                            )
                        }
                    }
                ) { innerPadding ->
                    // 页面主体内容
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(innerPadding)
                    ) {
                        // The default viewModel() scopes the ContactsViewModel to this activity,
                        // so the same instance survives recomposition and configuration changes.
                        ContactsScreen()
                    }
                }
            }
        }
    }
}

/**
 * The screen renders only from the two collected flows: accepting a request or a friend change
 * shows up when the view model emits new lists.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactsScreen(model: ContactsViewModel = viewModel()) {
    val context = LocalContext.current
    // collectAsState recomposes the screen each time either flow emits a new value.
    val friends by model.friends.collectAsState()
    val requests by model.incomingRequests.collectAsState()

    // The Unit key makes this load run once when the screen enters composition, not on every
    // recomposition. Later reloads come from the listener below.
    LaunchedEffect(Unit) { model.refreshFriends() }
    // Reload the list whenever the session reports a friend change
    DisposableEffect(Unit) {
        // The lambda is held in one val so that onDispose removes the exact object that was added.
        val listener = { model.refreshFriends() }
        UserSession.addFriendListener(listener)
        // Leaving composition unregisters the listener, so UserSession stops calling
        // refreshFriends once the screen is gone.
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
            // The empty message appears only when both lists are empty. If either has entries the
            // list below is shown, and each section only when it has entries.
            Box(Modifier.padding(inner).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无好友与申请", fontWeight = FontWeight.Medium)
            }
        } else {
            // Padding from the Scaffold comes first, then the inner 16dp and 8dp margins around
            // the list content.
            LazyColumn(
                Modifier
                    .padding(inner)
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // The request section ends with a divider, which appears whenever there are
                // requests, even if no friends follow.
                if (requests.isNotEmpty()) {
                    item { Text("好友申请", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp)) }
                    items(requests) { u ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(u.nickname, Modifier.weight(1f))
                            // Accepting passes the requester's user_id to the view model. The row
                            // stays until the view model publishes an updated requests list.
                            TextButton(onClick = { model.acceptRequest(u.user_id) }) {
                                Text("接受")
                            }
                        }
                    }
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
                                    // The friend's id and nickname go to ChatActivity as the
                                    // otherId and nickname extras.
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
