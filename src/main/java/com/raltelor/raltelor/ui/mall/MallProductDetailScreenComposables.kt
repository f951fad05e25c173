package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * [MallProductDetailScreen] 用到的固定 Compose 内容。
 */
internal object MallProductDetailScreenComposables {
  /**
   * 返回按钮图标。
   */
  internal val backIcon: @Composable () -> Unit =
      {
          Icon(
              imageVector = Icons.AutoMirrored.Filled.ArrowBack,
              contentDescription = "返回",
              tint = Color(0xFF333333),
          )
      }

  /**
   * 减数量按钮的标签。
   */
  internal val minusLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "−",
              fontSize = 20.sp,
          )
      }

  /**
   * 加数量按钮的标签。
   */
  internal val plusLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "+",
              fontSize = 20.sp,
          )
      }
}
