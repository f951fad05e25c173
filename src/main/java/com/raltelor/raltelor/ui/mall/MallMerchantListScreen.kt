/*
 * Shows the merchant list for a community from MallMerchantListViewModel state, collected as
 * Compose state. The body is one of three views: a spinner, an error message with a retry button
 * that calls load() again, or a lazy list of merchant cards. Each card is a MerchantRow whose
 * click passes the merchant id to onStore. Null or non-positive fields in a merchant are either
 * given defaults or left out, so a card always renders.
 */
package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import api.MallMerchantBrowseItem

import coil.compose.AsyncImage

/** 社区内营业中的店铺列表；点击一行进入店铺。 */
@Composable
fun MallMerchantListScreen(
    viewModel: MallMerchantListViewModel,
    communityId: Long,
    onBack: () -> Unit,
    onStore: (Long) -> Unit,
) {
    // Each emission of the view model's state flow recomposes the screen.
    val state by viewModel.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = MallMerchantListScreenComposables.titleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = MallMerchantListScreenComposables.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
            )
        },
        containerColor = Color(0xFFF5F6F8),
    ) { inner ->
        Box(Modifier.padding(inner).fillMaxSize()) {
            // Loading only covers the first load; a reload keeps the merchants already shown.
            when {
                // Loading is checked before error. While a load runs with an empty list, a stale
                // error stays hidden behind the spinner.
                state.loading && state.merchants.isEmpty() ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                // An error replaces the list even when merchants are already loaded, and the only
                // way back is a successful retry.
                state.error != null -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The fallback to "" only affects typing; this branch runs only when error is
                    // non-null.
                    Text(state.error ?: "", color = Color(0xFFCC0000), fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    // Retry calls load() with no arguments, so it depends on the view model
                    // remembering which community to load.
                    Button(onClick = { viewModel.load() }, content = MallMerchantListScreenComposables.retryLabel)
                }
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // With an empty list, the hint is the only item, because the items call below
                    // adds nothing.
                    if (state.merchants.isEmpty()) {
                        item(content = MallMerchantListScreenComposables.emptyText)
                    }
                    // Cards are keyed by merchant id, which must be unique within the list.
                    items(state.merchants, key = { it.id }) { m ->
                        MerchantRow(m) { onStore(m.id) }
                    }
                }
            }
        }
    }
}

/**
 * Builds one merchant card. It shows the logo, the name (or "店铺" when null), a rating and sales
 * line, a pricing line, and an optional one-line notice, and the whole card is clickable.
 */
@Composable
private fun MerchantRow(m: MallMerchantBrowseItem, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = m.logoUrl,
                contentDescription = null,
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
            Column(Modifier.weight(1f).padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(m.name ?: "店铺", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The rating is formatted to one decimal, for example 4.56 becomes "4.6分". Sales
                // show only when above zero. Missing parts are dropped before joining with two
                // spaces, so with neither part the line is empty.
                val rating = m.rating?.let { "%.1f分".format(it) }
                val sales = m.monthlySales?.takeIf { it > 0 }?.let { "月售$it" }
                Text(listOfNotNull(rating, sales).joinToString("  "), fontSize = 12.sp, color = Color(0xFFE65100))
                // Null minimum order or fee prints as 0.00. The time is added only for a positive
                // average, for example 30 gives "起送 ¥20.00  配送 ¥3.00  约30分钟".
                Text(
                    "起送 ¥${"%.2f".format(m.minOrderAmount ?: 0.0)}  配送 ¥${"%.2f".format(m.deliveryFee ?: 0.0)}" +
                        (m.avgDeliveryMinutes?.takeIf { it > 0 }?.let { "  约${it}分钟" } ?: ""),
                    fontSize = 12.sp,
                    color = Color(0xFF888888),
                )
                // A null, empty or whitespace-only notice adds no line, so the card does not grow.
                m.notice?.takeIf { it.isNotBlank() }?.let {
                    Text(it, fontSize = 12.sp, color = Color(0xFF999999), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
