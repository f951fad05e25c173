package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * [MallCartSheetContent] 用到的固定 Compose 内容。
 */
internal object MallCartSheetComposables {
  /**
   * 购物车弹层中的"清空购物车"按钮标签。
   */
  internal val clearCartLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "清空购物车",
              fontSize = 13.sp,
          )
      }

  /**
   * 购物车行中减少数量按钮的标签。
   */
  internal val minusLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "−",
          )
      }

  /**
   * 购物车行中增加数量按钮的标签。
   */
  internal val plusLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "+",
          )
      }
}
