package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding

/**
 * [MallMerchantListScreen] 用到的固定 Compose 内容。
 */
internal object MallMerchantListScreenComposables {
  /**
   * TopAppBar 标题文本。
   */
  internal val titleText: @Composable () -> Unit =
      {
          Text(
              text = "社区店铺",
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
          )
      }

  /**
   * TopAppBar 返回按钮图标。
   */
  internal val backIcon: @Composable () -> Unit =
      {
          Icon(
              imageVector = Icons.AutoMirrored.Filled.ArrowBack,
              contentDescription = "返回",
          )
      }

  /**
   * 错误状态中的"重试"按钮标签。
   */
  internal val retryLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "重试",
          )
      }

  /**
   * 空店铺列表的提示文本。
   */
  internal val emptyText: @Composable LazyItemScope.() -> Unit =
      {
          Text(
              text = "暂无营业中的店铺",
              fontSize = 14.sp,
              color = Color(0xFF888888),
              modifier = Modifier.padding(vertical = 24.dp),
          )
      }
}
