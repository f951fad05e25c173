/*
 * Provides the contacts screen's title, back icon, accept label, section headers, section gap and
 * a whole-screen entry, each as a lambda held by one object. The LazyItemScope ones can be passed
 * directly as lazy list item content, the RowScope one as button content, and the plain ones as
 * simple slots. Because they are created once, recomposition receives identical instances.
 */
package com.raltelor.raltelor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Cached Composable lambdas to avoid recreation on each recomposition
 */
object ContactsActivityComposables {
    internal val titleText: @Composable () -> Unit = { Text("通讯录") }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
    }

    /**
     * The primary-colored titleSmall text with an 8dp spacer is repeated in friendsHeader, so keep
     * the two in step when changing either one.
     */
    internal val requestsHeader: @Composable LazyItemScope.() -> Unit = {
        Text("新的朋友", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
    }

    internal val acceptLabel: @Composable RowScope.() -> Unit = { Text("同意") }

    /**
     * A lone 16dp spacer with no text, usable as its own lazy item to separate groups.
     */
    internal val sectionGap: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }

    internal val friendsHeader: @Composable LazyItemScope.() -> Unit = {
        Text("我的好友", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(8.dp))
    }

    internal val contactsScreen: @Composable () -> Unit = { ContactsScreen() }
}
