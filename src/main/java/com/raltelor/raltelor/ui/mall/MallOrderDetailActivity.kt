/*
 * Shows one mall order. The activity checks the order id passed in its Intent, gets
 * MallOrderDetailViewModel through its factory and hands it to MallOrderDetailScreen. The screen
 * collects the ViewModel state and shows one of four things: a spinner, an error, a not-found
 * text, or a list with a status card, one card per item and a fee summary. A bottom button that
 * opens checkout for the order's merchant appears only for orders awaiting payment. Order times
 * are parsed from several ISO or plain shapes and shown in Beijing time.
 */
package com.raltelor.raltelor.ui.mall

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

class MallOrderDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Callers must put the order id under this key as a Long, because it is read with
         * getLongExtra.
         */
        const val EXTRA_ORDER_ID = "order_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A missing extra yields -1. That value and any other id of zero or below count as
        // invalid.
        val orderId = intent.getLongExtra(EXTRA_ORDER_ID, -1L)
        if (orderId <= 0) {
            Toast.makeText(this, "无效订单", Toast.LENGTH_SHORT).show()
            finish()
            // The return stops setContent from running after finish(), so no ViewModel or screen
            // is created for an invalid id.
            return
        }

        setContent {
            MaterialTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFFF5F6F8)
                ) {
                    // viewModel() keeps one instance for this activity across configuration
                    // changes. It uses the factory only when it first creates that instance, so
                    // the order id stays fixed for the instance's life.
                    val viewModel: MallOrderDetailViewModel = viewModel(
                        factory = MallOrderDetailViewModelFactory(orderId)
                    )
                    MallOrderDetailScreen(
                        model = viewModel,
                        onBack = { finish() },
                        onMerchantClick = { merchantId ->
                            startActivity(Intent(this, MallCheckoutActivity::class.java).apply {
                                putExtra("merchant_id", merchantId)
                            })
                        }
                    )
                }
            }
        }
    }
}

/**
 * Asia/Shanghai is fixed at UTC+8 with no daylight saving, so conversions here always add or
 * subtract exactly eight hours.
 */
private val BeijingZone: ZoneId = ZoneId.of("Asia/Shanghai")
/**
 * The display format keeps seconds and uses a 24-hour clock.
 */
private val DisplayTimeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

@Composable
fun MallOrderDetailScreen(
    model: MallOrderDetailViewModel,
    onBack: () -> Unit,
    onMerchantClick: (merchantId: Long) -> Unit
) {
    // Each state emission from the ViewModel recomposes this screen.
    val ui by model.state.collectAsState()
    val order = ui.order
    val orderStatus = order?.status
    LaunchedEffect(orderStatus) {
    }

    // Goods total is the sum of unit price times quantity, and a missing price or quantity counts
    // as 0. For example, 12.5 × 2 + 3.0 × 1 = 28.0. The sum is a Double, so it is rounded only
    // when shown.
    val goodsTotal = ui.items.sumOf { (it.unitPrice ?: 0.0) * ((it.quantity ?: 0)) }
    // The delivery fee falls back to 0 while the order is null, so the summary can still add it.
    val deliveryFee = order?.deliveryFee ?: 0.0

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("订单详情", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Text("‹", fontSize = 30.sp)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White)
            )
        },
        bottomBar = {
            if (orderStatus == "pending_payment") {
                // A missing merchant id becomes 0. The button is then hidden, because only
                // positive ids pass the check below.
                val merchantId = order?.merchantId ?: 0
                if (merchantId > 0) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White)
                            .navigationBarsPadding()
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        Button(
                            onClick = { onMerchantClick(merchantId) },
                            shape = RoundedCornerShape(22.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AccentAmber,
                                contentColor = Color(0xFF333333)
                            )
                        ) {
                            Text("查看该商家")
                        }
                    }
                }
            }
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .background(Color(0xFFF5F6F8)),
            contentAlignment = Alignment.TopStart
        ) {
            // The checks run in order: loading, then error, then missing order. An error is
            // therefore shown even if an older order is still in state.
            if (ui.loading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (ui.error != null) {
                Text(
                    text = ui.error ?: "",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFFCC0000)
                )
            } else if (order == null) {
                Text(
                    text = "订单不存在",
                    modifier = Modifier.align(Alignment.Center),
                    color = Color(0xFF666666)
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    item {
                        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            Column(modifier = Modifier.padding(14.dp)) {
                                Text(
                                    text = orderStatusText(orderStatus),
                                    fontSize = 30.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = "感谢您的信任，欢迎再次光临。",
                                    modifier = Modifier.padding(top = 4.dp),
                                    color = Color(0xFF666666),
                                    fontSize = 14.sp
                                )
                                // A null or blank creation time hides this line. If
                                // formatBeijingTime cannot parse the value, the raw server text is
                                // shown instead.
                                val createdAt = order.createdAt
                                if (!createdAt.isNullOrBlank()) {
                                    Text(
                                        text = "下单时间：${formatBeijingTime(createdAt) ?: createdAt}",
                                        modifier = Modifier.padding(top = 8.dp),
                                        color = Color(0xFF888888),
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }
                    }

                    item {
                        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            Column(modifier = Modifier.padding(14.dp)) {
                                Text("商品费用", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                                Text(
                                    order.merchantName ?: "商家",
                                    modifier = Modifier.padding(top = 8.dp),
                                    color = Color(0xFF666666),
                                    fontSize = 14.sp
                                )
                                HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp), color = Color(0xFFF0F0F0))
                                if (ui.items.isEmpty()) {
                                    Text("暂无商品明细", color = Color(0xFF888888))
                                }
                            }
                        }
                    }

                    // Each item's key is its id, else its productId, else 0L. Compose requires
                    // keys to be unique within the list.
                    items(ui.items, key = { it.id ?: it.productId ?: 0L }) { item ->
                        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // An item without a productId looks up -1L. Having no entry or a
                                // blank URL falls back to the grey placeholder box of the same 54
                                // dp size.
                                val imgUrl = ui.itemImages[item.productId ?: -1L]
                                if (!imgUrl.isNullOrBlank()) {
                                    AsyncImage(
                                        model = imgUrl,
                                        contentDescription = null,
                                        modifier = Modifier.size(54.dp)
                                    )
                                } else {
                                    Box(
                                        modifier = Modifier
                                            .size(54.dp)
                                            .background(Color(0xFFF1F1F1), RoundedCornerShape(6.dp))
                                    )
                                }
                                Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                                    Text(item.productName ?: "商品", maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    Text(
                                        "数量: ${item.quantity ?: 0}",
                                        modifier = Modifier.padding(top = 4.dp),
                                        color = Color(0xFF777777),
                                        fontSize = 12.sp
                                    )
                                }
                                // The line total uses the same null-to-zero rule as goodsTotal:
                                // unit price 12.5 with quantity 2 shows "¥25.00". String.format
                                // uses the default locale, which decides the decimal separator.
                                Text(
                                    "¥${"%.2f".format((item.unitPrice ?: 0.0) * (item.quantity ?: 0))}",
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }

                    item {
                        Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            Column(modifier = Modifier.padding(14.dp)) {
                                FeeRow("商品费", goodsTotal)
                                FeeRow("配送费", deliveryFee)
                                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Color(0xFFF0F0F0))
                                // The paid amount prefers the server's totalAmount and is
                                // otherwise computed. For example, goods 28.0 plus delivery 5.0
                                // shows "¥33.00". A server total may differ from the two rows
                                // above it.
                                FeeRow("实付款", order.totalAmount ?: (goodsTotal + deliveryFee), emphasize = true)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FeeRow(label: String, amount: Double, emphasize: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = Color(0xFF666666))
        Text(
            "¥${"%.2f".format(amount)}",
            fontWeight = if (emphasize) FontWeight.SemiBold else FontWeight.Normal,
            color = if (emphasize) Color(0xFF222222) else Color(0xFF666666)
        )
    }
}

/**
 * Maps server status codes to Chinese labels. "completed" and "fulfilled" share one label, null
 * gets a generic label, and any unknown code is shown as it is.
 */
private fun orderStatusText(status: String?): String {
    return when (status) {
        "pending_payment" -> "待支付"
        "paid" -> "已支付"
        "merchant_picking" -> "配货中"
        "ready_for_delivery" -> "待配送"
        "delivering" -> "配送中"
        "completed" -> "订单已完成"
        "fulfilled" -> "订单已完成"
        "cancelled" -> "订单已取消"
        null -> "订单状态"
        else -> status
    }
}

/**
 * Returns the time as Beijing local time in DisplayTimeFmt. It returns null for blank input or any
 * value that fails to parse, because the outer runCatching turns every exception into null.
 */
private fun formatBeijingTime(raw: String): String? {
    val s = raw.trim()
    if (s.isEmpty()) return null
    return runCatching {
        val instant = when {
            // Values ending in Z or holding a '+' offset are first tried as an Instant, then as an
            // OffsetDateTime. A UTC time of 02:00:00 shows as 10:00:00. A negative offset such as
            // -05:00 has no '+', so it reaches the 'T' branch, fails there, and yields null.
            s.endsWith("Z", ignoreCase = true) || s.contains('+') ->
                runCatching { Instant.parse(s) }.getOrNull() ?: OffsetDateTime.parse(s).toInstant()
            s.contains('T') -> {
                // ISO time without zone is taken as UTC
                val ldt = LocalDateTime.parse(s)
                // Moving to Beijing zone before toInstant() leaves the instant unchanged, so the
                // result equals the UTC reading.
                ldt.atZone(ZoneOffset.UTC).withZoneSameInstant(BeijingZone).toInstant()
            }
            else -> {
                // Space-separated time is taken as Beijing time
                val ldt = LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US))
                ldt.atZone(BeijingZone).toInstant()
            }
        }
        // Every branch ends as an Instant, so all input shapes are formatted the same way in
        // Beijing time.
        DisplayTimeFmt.format(instant.atZone(BeijingZone))
    }.getOrNull()
}
