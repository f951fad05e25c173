package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * [MallAddressesScreen] 用到的固定 Compose 内容。
 */
internal object MallAddressesScreenComposables {
  /**
   * 删除确认弹窗的确认按钮标签。
   */
  internal val confirmDeleteButton: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "删除",
              color = Color(0xFFC62828),
          )
      }

  /**
   * 删除确认弹窗的取消按钮标签。
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "取消",
          )
      }

  /**
   * 删除确认对话框标题文本。
   */
  internal val deleteTitle: @Composable () -> Unit =
      {
          Text(
              text = "删除地址",
          )
      }

  /**
   * 删除确认对话框正文文本。
   */
  internal val deleteMessage: @Composable () -> Unit =
      {
          Text(
              text = "确定删除该地址？",
          )
      }

  /**
   * TopAppBar 标题文本。
   */
  internal val titleText: @Composable () -> Unit =
      {
          Text(
              text = "收货地址",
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
   * 加载指示器。
   */
  internal val loadingIndicator: @Composable () -> Unit =
      {
          CircularProgressIndicator()
      }

  /**
   * 地址加载错误后的重试按钮标签。
   */
  internal val retryLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "重试",
          )
      }

  /**
   * 地址列表顶部的说明文字。
   */
  internal val noticeText: @Composable LazyItemScope.() -> Unit =
      {
          Text(
              text = "与当前登录会话绑定；删除默认地址后会自动指定最新一条为默认。",
              color = Color(0xFF888888),
              fontSize = 12.sp,
              modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 8.dp),
          )
      }

  /**
   * 空地址列表提示文字。
   */
  internal val emptyText: @Composable ColumnScope.() -> Unit =
      {
          Text(
              text = "暂无地址，请在下方新增",
              fontSize = 14.sp,
              modifier = Modifier.padding(16.dp),
              color = Color(0xFF666666),
          )
      }

  /**
   * 空地址列表的占位卡片。
   */
  internal val emptyCard: @Composable LazyItemScope.() -> Unit =
      {
          Card(
              modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
              colors = CardDefaults.cardColors(
                  containerColor = Color.White,
              ),
              content = emptyText,
          )
      }

  /**
   * 地址卡片中的“设为默认”按钮标签。
   */
  internal val setDefaultLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "设为默认",
              fontSize = 12.sp,
          )
      }

  /**
   * 地址卡片中的“删除”按钮标签。
   */
  internal val deleteLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "删除",
              fontSize = 12.sp,
          )
      }

  /**
   * 新增地址表单中的“保存地址”按钮标签。
   */
  internal val saveLabel: @Composable RowScope.() -> Unit =
      {
          Text(
              text = "保存地址",
              fontWeight = FontWeight.SemiBold,
          )
      }
}
