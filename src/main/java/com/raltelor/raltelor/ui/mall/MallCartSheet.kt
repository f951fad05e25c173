/*
 * Shows a cart sheet built only from the passed list: a header with the total quantity and a clear
 * button, an empty-cart hint, and a height-capped lazy list of cart lines. Each line has an image,
 * name, unit price and a minus/plus stepper. The composable holds no state of its own. Every
 * change goes out through the three callbacks, keyed by product id, and the caller updates the
 * list.
 */
package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import api.MallCartItem

import coil.compose.AsyncImage

/**
 * 购物车弹层内容：清空按钮与每行的数量步进。
 * onPlus 收到该行的库存（缺省为 0），由调用方按库存封顶。
 */
@Composable
fun MallCartSheetContent(
    cartItems: List<MallCartItem>,
    onMinus: (Long) -> Unit,
    onPlus: (Long, Int) -> Unit,
    onClear: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count is the sum of the quantities, not the number of lines. For example, lines
            // with quantities 2 and 3 show "购物车（5）".
            Text("购物车（${cartItems.sumOf { it.quantity }}）", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Clear is disabled on an empty list, so onClear only fires while there is something
            // to clear.
            TextButton(
                onClick = onClear,
                enabled = cartItems.isNotEmpty(),
                content = MallCartSheetComposables.clearCartLabel,
            )
        }
        HorizontalDivider(color = Color(0xFFF0F0F0))
        // The hint sits above the LazyColumn, which is still composed but gets a count of 0 and so
        // draws no rows.
        if (cartItems.isEmpty()) {
            Text("购物车是空的", modifier = Modifier.padding(24.dp), color = Color(0xFF999999), fontSize = 14.sp)
        }
        // Row keys come from keyAt by index. Where it yields null, the index itself is used as the
        // key.
        val keyAt = ItemKeyAt({ it.productId }, cartItems)
        // The 420dp cap makes a long cart scroll inside the sheet instead of growing past it.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            items(
                count = cartItems.size,
                key = { i -> keyAt(i) ?: i },
                contentType = ItemContentTypeAt(DefaultItemContentType, cartItems),
            ) { i ->
                val line = cartItems[i]
                // A missing stock counts as 0. For example, quantity 1 with stock null gives 1 <
                // 0, which is false, so the plus button is disabled.
                val stock = line.stock ?: 0
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AsyncImage(
                        model = line.imageUrl,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                        Text(line.productName ?: "商品", fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // This is the unit price, not price × quantity. A null price shows as
                        // ¥0.00.
                        Text("¥${"%.2f".format(line.price ?: 0.0)}", color = Color(0xFFFF2D19), fontSize = 13.sp)
                    }
                    // Minus has no enabled check, so it stays clickable at any quantity. What a
                    // decrement below 1 does is left to onMinus.
                    TextButton(
                        onClick = { onMinus(line.productId) },
                        content = MallCartSheetComposables.minusLabel,
                    )
                    Text("${line.quantity}", fontSize = 14.sp)
                    // Plus is enabled only while quantity < stock. For example, quantity 3 with
                    // stock 3 disables it, and quantity 2 with stock 3 enables it.
                    TextButton(
                        onClick = { onPlus(line.productId, stock) },
                        enabled = line.quantity < stock,
                        content = MallCartSheetComposables.plusLabel,
                    )
                }
            }
        }
    }
}
