package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * [MallCheckoutScreen] 用到的固定 Compose 内容。
 */
internal object MallCheckoutScreenComposables {
  /**
   * TopAppBar 标题文本。
   */
  internal val titleText: @Composable () -> Unit =
      {
          Text(
              text = "确认订单",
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
   * 地址卡片中的"更换地址"按钮标签。
   */
  internal val changeAddressLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "更换地址",
              fontSize = 13.sp,
          )
      }

  /**
   * "去添加地址"按钮标签。
   */
  internal val addAddressLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "去添加地址",
          )
      }

  /**
   * 手机号输入框的标签。
   */
  internal val phoneLabel: @Composable () -> Unit =
      {
          Text(
              text = "手机号",
          )
      }

  /**
   * 收货地址输入框的标签。
   */
  internal val addressLabel: @Composable () -> Unit =
      {
          Text(
              text = "收货地址（省市区+门牌）",
          )
      }

  /**
   * 地址选择对话框中的"关闭"按钮标签。
   */
  internal val closeLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "关闭",
          )
      }

  /**
   * 地址选择对话框标题文本。
   */
  internal val pickAddressTitle: @Composable () -> Unit =
      {
          Text(
              text = "选择收货地址",
          )
      }
}
