package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * [MallOrderDetailActivity] 用到的固定 Compose 内容。
 */
internal object MallOrderDetailActivityComposables {
  /**
   * TopAppBar 标题文本。
   */
  internal val titleText: @Composable () -> Unit =
      {
          Text(
              text = "订单详情",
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
   * 结算按钮标签。
   */
  internal val checkoutLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "去结算",
          )
      }
}
