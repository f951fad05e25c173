package com.raltelor.raltelor.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raltelor.raltelor.ui.swipeRevealDrag
import kotlin.math.roundToInt

private val ACTION_WIDTH = 72.dp

/**
 * A row that slides left to show three actions, as in iOS mail and chat lists: 标为已读 (标为未读 when
 * [unreadCount] is 0), 不显示, 删除. Running an action closes the row.
 */
@Composable
fun IosStyleSwipeItem(
    unreadCount: Int,
    onToggleRead: () -> Unit,
    onHide: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit
) {
    val actionWidthPx = with(LocalDensity.current) { (ACTION_WIDTH * 3).toPx() }
    val offsetX = remember { mutableStateOf(0f) }
    val revealed = remember { mutableStateOf(false) }
    val close = {
        revealed.value = false
        offsetX.value = 0f
    }

    Box(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.matchParentSize(), horizontalArrangement = Arrangement.End) {
            SwipeAction(if (unreadCount > 0) "标为已读" else "标为未读", Color(0xFF2563EB)) { close(); onToggleRead() }
            SwipeAction("不显示", Color(0xFFF59E0B)) { close(); onHide() }
            SwipeAction("删除", Color(0xFFE53935)) { close(); onDelete() }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .pointerInput(Unit) { swipeRevealDrag(offsetX, actionWidthPx, revealed) }
        ) {
            content()
        }
    }
}

@Composable
private fun SwipeAction(label: String, color: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .width(ACTION_WIDTH)
            .fillMaxHeight()
            .background(color)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = Color.White, fontSize = 13.sp)
    }
}
