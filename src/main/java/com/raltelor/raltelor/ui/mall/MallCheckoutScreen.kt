/*
 * Shows the order-confirmation screen by reading MallCheckoutViewModel state and sending user
 * actions back to the view model. The page lists the delivery address (a saved one, or manual
 * phone and address fields), the lines for merchantId, and a cost summary. A bottom bar shows the
 * total and the submit button. Two one-shot events, a snackbar message and a finished order id,
 * are each handled in a LaunchedEffect and then cleared in the view model. The address picker
 * dialog is driven by a local flag that AddressSection sets.
 */
package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
 * 确认订单：收货地址（默认地址预选，可更换；无地址时手填）、本店商品行、费用，提交后模拟支付。
 */
@Composable
fun MallCheckoutScreen(
    vm: MallCheckoutViewModel,
    merchantId: Long,
    onBack: () -> Unit,
    onAddressesClick: () -> Unit,
    onPaid: (Long) -> Unit,
) {
    // Each new state emitted by the view model recomposes the whole screen.
    val state by vm.state.collectAsState()
    // The host is remembered so a snackbar being shown survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // This dialog flag lives only in composition with plain remember, not in the view model. It
    // resets to false whenever the screen is recreated.
    var pickAddress by remember { mutableStateOf(false) }

    // showSnackbar suspends until the message is dismissed or times out; only then is the message
    // cleared. Clearing sets the key to null, so the same text set again later changes the key and
    // shows again.
    LaunchedEffect(state.snackbar) {
        state.snackbar?.let {
            snackbarHostState.showSnackbar(it)
            vm.dismissSnackbar()
        }
    }
    // The id is cleared in the view model before navigating. If the screen is composed again with
    // the same view model, onPaid does not fire a second time for the same order.
    LaunchedEffect(state.finishedOrderId) {
        state.finishedOrderId?.let {
            vm.clearFinishedOrder()
            onPaid(it)
        }
    }

    // The lines, subtotal and savings are all computed by the state for this merchantId. A missing
    // merchant makes the delivery fee 0.0.
    val lines = state.linesThisStore(merchantId)
    val subtotal = state.subtotal(merchantId)
    val deliveryFee = state.merchant?.deliveryFee ?: 0.0

    Scaffold(
        topBar = {
            TopAppBar(
                title = MallCheckoutScreenComposables.titleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = MallCheckoutScreenComposables.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
            )
        },
        bottomBar = {
            Row(
                Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The total is subtotal plus delivery fee. For example, 38.5 + 4.0 shows "合计
                // ¥42.50".
                Text(
                    "合计 ¥${"%.2f".format(subtotal + deliveryFee)}",
                    modifier = Modifier.weight(1f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Submit is disabled while loading or while a payment is in flight, so a second
                // tap cannot start a second payment.
                Button(
                    onClick = { vm.submitPay() },
                    enabled = !state.loading && !state.paySubmitting,
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentAmber, contentColor = Color(0xFF333333)),
                ) {
                    Text(if (state.paySubmitting) "支付中…" else "提交订单", fontWeight = FontWeight.Bold)
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color(0xFFF5F6F8),
    ) { inner ->
        Box(Modifier.padding(inner).fillMaxSize()) {
            val error = state.error
            when {
                // The spinner shows only before the merchant has arrived and with no error. A
                // reload after the merchant is known keeps the page visible.
                state.loading && state.merchant == null && error == null ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                // An error replaces the whole page, and this screen offers no retry.
                error != null -> Text(error, modifier = Modifier.align(Alignment.Center).padding(24.dp), color = Color(0xFFCC0000))
                else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                    // AddressSection gets a lambda that opens the picker dialog instead of holding
                    // the flag itself.
                    item { AddressSection(state, vm, onAddressesClick) { pickAddress = true } }
                    item {
                        Text(
                            state.merchant?.name ?: "商家",
                            modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    val itemContent = CheckoutItemContent(lines)
                    // Rows are keyed by productId. LazyColumn requires unique keys, so each
                    // product may appear only once in lines.
                    items(lines.size, key = { lines[it].productId }) { index -> itemContent(this, index) }
                    item {
                        Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            SumRow("商品小计", "¥${"%.2f".format(subtotal)}")
                            SumRow("配送费", "¥${"%.2f".format(deliveryFee)}")
                            val saved = state.saveAmount(merchantId)
                            // The discount row appears only for a positive amount. Zero or
                            // negative savings are hidden.
                            if (saved > 0) SumRow("已优惠", "¥${"%.2f".format(saved)}")
                            // A null merchant or average passes through as null and gives the
                            // fixed "24小时送达" label.
                            SumRow("送达时间", deliveryWindowLabel(state.merchant?.avgDeliveryMinutes))
                        }
                    }
                }
            }
        }
    }

    // The dialog lists every saved address and tints the one matching selectedAddressId. A tap
    // selects that address and closes the dialog, and "关闭" closes it without a change.
    if (pickAddress) {
        AlertDialog(
            onDismissRequest = { pickAddress = false },
            title = MallCheckoutScreenComposables.pickAddressTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    state.addresses.forEach { a ->
                        val selected = a.id == state.selectedAddressId
                        // Name and phone are joined with a space, skipping nulls, and the full
                        // address goes on a second line. For example, a null name with phone 138…
                        // shows just the phone.
                        Text(
                            listOfNotNull(a.contactName, a.contactPhone).joinToString(" ") + "\n" + (a.fullAddress ?: ""),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (selected) Color(0xFFFFF8E1) else Color.Transparent)
                                .clickable {
                                    vm.selectAddress(a.id)
                                    pickAddress = false
                                }
                                .padding(8.dp),
                            fontSize = 13.sp,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { pickAddress = false }, content = MallCheckoutScreenComposables.closeLabel)
            },
        )
    }
}

/**
 * Shows the address block. If selectedAddressId matches one of the addresses, it shows that
 * address with a change button. If it matches none, including when it is null or the list is
 * empty, it shows manual phone and address fields plus a link to the addresses screen.
 */
@Composable
private fun AddressSection(
    state: MallCheckoutUiState,
    vm: MallCheckoutViewModel,
    onAddressesClick: () -> Unit,
    onChange: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp)) {
            val selected = state.addresses.firstOrNull { it.id == state.selectedAddressId }
            if (selected != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(selected.fullAddress ?: "", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            listOfNotNull(selected.contactName, selected.contactPhone).joinToString(" "),
                            fontSize = 13.sp,
                            color = Color(0xFF666666),
                        )
                    }
                    // This only calls onChange. Opening the dialog is up to the caller.
                    OutlinedButton(onClick = onChange, content = MallCheckoutScreenComposables.changeAddressLabel)
                }
            } else {
                // Without a saved address the order goes out with the phone and address typed here.
                OutlinedTextField(
                    value = state.manualPhone,
                    onValueChange = SetManualPhoneFunction(vm),
                    modifier = Modifier.fillMaxWidth(),
                    label = MallCheckoutScreenComposables.phoneLabel,
                    singleLine = true,
                )
                // Unlike the phone field this one is not singleLine, so a long address can wrap.
                OutlinedTextField(
                    value = state.manualAddress,
                    onValueChange = SetManualAddressFunction(vm),
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    label = MallCheckoutScreenComposables.addressLabel,
                )
                // This leaves checkout for the addresses screen. Nothing here reloads addresses
                // when the user returns.
                TextButton(onClick = onAddressesClick, content = MallCheckoutScreenComposables.addAddressLabel)
            }
        }
    }
}

/**
 * Puts the label on the left and the value on the right across the full width.
 */
@Composable
private fun SumRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Color(0xFF666666), fontSize = 14.sp)
        Text(value, color = Color(0xFF222222), fontSize = 14.sp)
    }
}

/** 结算页的一行商品：图片、名称、数量与小计。 */
@Composable
fun CheckoutLineRow(line: MallCartItem) {
    // Shows one checkout line with its line total rather than the unit price.
    Row(
        Modifier.fillMaxWidth().background(Color.White).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = line.imageUrl,
            contentDescription = null,
            modifier = Modifier.size(52.dp).clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(line.productName ?: "商品", fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("x${line.quantity}", fontSize = 12.sp, color = Color(0xFF888888))
        }
        // The total is price × quantity, with a null price as 0. For example, 12.5 × 3 shows
        // "¥37.50".
        Text("¥${"%.2f".format((line.price ?: 0.0) * line.quantity)}", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
