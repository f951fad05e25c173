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
 * 与 [MallProductDetailScreen] 拆分生成相关的类，包含 Compose 常量。
 */
internal object ComposableSingletonsMallProductDetailScreenKt {
  /**
   * 返回按钮图标。
   */
  internal val `lambda$491516096`: @Composable () -> Unit =
      {
          Icon(
              imageVector = Icons.AutoMirrored.Filled.ArrowBack,
              contentDescription = "返回",
              tint = Color(4281545523),
          )
      }

  /**
   * 减数量按钮的标签。
   */
  internal val `lambda$1131940258`: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "−",
              fontSize = 20.sp,
          )
      }

  /**
   * 加数量按钮的标签。
   */
  internal val `lambda$_1562835047`: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "+",
              fontSize = 20.sp,
          )
      }
}
