/*
 * Holds fixed composable lambdas that MallStoreScreen passes into slot parameters: icons, short
 * button labels, and the body of the merchant service card. Each is a val built once, so every use
 * shares the same lambda instance. Its receiver type (RowScope, ColumnScope or none) must match
 * the slot it fills. No lambda here takes parameters or reads state, so each always draws the same
 * text, sizes and colours.
 */
package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * [MallStoreScreen] 用到的固定 Compose 内容。
 */
internal object MallStoreScreenComposables {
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
   * “地址”按钮标签。
   */
  internal val addressLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "地址",
              fontWeight = FontWeight.Medium,
              fontSize = 12.sp,
              color = Color(0xFF333333),
          )
      }

  /**
   * 关闭按钮图标。
   */
  internal val closeIcon: @Composable () -> Unit =
      {
          Icon(
              imageVector = Icons.Filled.Close,
              contentDescription = "关闭",
              tint = Color(0xFF999999),
          )
      }

  /**
   * 商家服务信息卡片的内容。
   */
  internal val serviceInfoContent: @Composable ColumnScope.() -> Unit =
      {
          Column(
              modifier = Modifier.padding(14.dp),
          ) {
              // The heading is followed by two entries, each a 15sp title and a 13sp description.
              Text(
                  text = "商家服务",
                  fontWeight = FontWeight.Bold,
                  fontSize = 22.sp,
                  color = Color(0xFF222222),
              )
              // An 8dp top gap sets each entry title apart from whatever sits above it, while its
              // description hangs only 2dp below. This keeps each title and description visually
              // grouped.
              Text(
                  text = "支持预约",
                  fontSize = 15.sp,
                  color = Color(0xFF333333),
                  modifier = Modifier.padding(top = 8.dp),
              )
              // The lighter 0xFF888888 grey and 2dp gap mark this line as the description of the
              // title just above it.
              Text(
                  text = "商家支持预约服务，用户可自行选择期望送达时间",
                  fontSize = 13.sp,
                  color = Color(0xFF888888),
                  modifier = Modifier.padding(top = 2.dp),
              )
              // The second entry repeats the first entry's 8dp, 15sp, 0xFF333333 pattern. A new
              // entry should copy that pair of Text calls with the same paddings to stay aligned.
              Text(
                  text = "支持自取",
                  fontSize = 15.sp,
                  color = Color(0xFF333333),
                  modifier = Modifier.padding(top = 8.dp),
              )
              // The last entry has no bottom padding of its own. The outer Column's 14dp padding
              // supplies the space at the card's bottom edge.
              Text(
                  text = "商家支持下单后到店取餐",
                  fontSize = 13.sp,
                  color = Color(0xFF888888),
                  modifier = Modifier.padding(top = 2.dp),
              )
          }
      }

  /**
   * 按钮中的粗体加号标签。
   */
  internal val addLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "+",
              fontWeight = FontWeight.Bold,
              fontSize = 18.sp,
          )
      }

  /**
   * 减数量按钮的标签。
   */
  internal val minusLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "−",
              fontSize = 18.sp,
          )
      }

  /**
   * 加数量按钮的标签。
   */
  internal val plusLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "+",
              fontSize = 18.sp,
          )
      }
}
