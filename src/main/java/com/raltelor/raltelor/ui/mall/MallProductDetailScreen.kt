/*
 * Renders a product detail page from the view model's state flow. The scaffold shows a spinner, an
 * error text or the scrollable detail body, and it adds a bottom action bar only after a product
 * has loaded without error. Every cart action, from the bottom bar or the modal cart sheet, goes
 * back through the view model, which owns the cart quantities, the totals, the sheet's open flag
 * and the snackbar message. The screen only reads that state and forwards intents. Small private
 * parsers split the product's delimited text fields (discounts, tags, spec summary) into lists for
 * coupon chips, a tag badge and spec columns.
 */
package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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

import api.MallMerchant
import api.MallProduct

import coil.compose.AsyncImage

private val PriceRed = Color(0xFFFF2D19)
/**
 * Declared internal rather than private, so other files in the same module can use it. Here it
 * marks the selected thumbnail and fills the add-to-cart button.
 */
internal val AccentAmber = Color(0xFFFFC107)
private val CouponRed = Color(0xFFFF4D4F)
private val TagGreen = Color(0xFF52C41A)
private val SubtitleOrange = Color(0xFFE65100)

/**
 * A null or non-positive average takes the fixed 24-hour text. For example, 35 puts "35分钟" into
 * the line, while null, 0 and -5 all give the fallback.
 */
private fun estimateDeliveryLine(avg: Int?): String {
    val m = avg ?: 0
    return if (m > 0) "现在下单，预计 ${m}分钟 送达" else "现在下单，24小时送达"
}

/**
 * Splits on ASCII and full-width semicolons, commas and vertical bars, trims each piece, drops
 * empties and keeps at most six. For example, "a;b,,c|" gives [a, b, c]. Null or blank input
 * returns an empty list, so the chip row is skipped.
 */
private fun couponChips(product: MallProduct): List<String> {
    val raw = product.discountInfo?.trim()
    if (raw.isNullOrEmpty()) return emptyList()
    return raw.split(Regex("[;；,，|｜]"))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .take(6)
}

/**
 * Uses the same splitting as the coupons but without bars and with no count limit. For example,
 * "new, hot;" gives [new, hot]. The detail body uses only the first token.
 */
private fun tagTokens(product: MallProduct): List<String> {
    val raw = product.tags?.trim()
    if (raw.isNullOrEmpty()) return emptyList()
    return raw.split(Regex("[,，;；]")).map { it.trim() }.filter { it.isNotEmpty() }
}

/**
 * Splits on ASCII or full-width bars. Three or more non-empty parts are cut to exactly three, and
 * fewer are returned as they are. For example, "a|b|c|d" gives [a, b, c] and "a|b" gives [a, b].
 * The caller checks size >= 3 to choose between a three-column row and plain text.
 */
private fun specColumns(spec: String): List<String> {
    val parts = spec.split(Regex("[|｜]")).map { it.trim() }.filter { it.isNotEmpty() }
    if (parts.size >= 3) return parts.take(3)
    return parts
}

/**
 * Entry composable: it collects view-model state, sends navigation to the three lambdas and sends
 * cart changes to the view model.
 */
@Composable
fun MallProductDetailScreen(
    vm: MallProductDetailViewModel,
    onBack: () -> Unit,
    onOpenStore: () -> Unit,
    onAskMerchant: () -> Unit,
) {
    // Every state emission recomposes the screen, and all branches below read this one snapshot.
    val state by vm.state.collectAsState()
    // Remembered so the same host survives recomposition and a snackbar already showing is not
    // dropped.
    val snackbarHostState = remember { SnackbarHostState() }
    // Makes the cart sheet open fully instead of stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keyed on the message, so the effect restarts only when the message changes. showSnackbar
    // suspends until the snackbar is dismissed or times out, and only then is dismissSnackbar
    // called. The same text set twice in a row shows again only if it was cleared in between.
    LaunchedEffect(state.snackbarMessage) {
        state.snackbarMessage?.let {
            snackbarHostState.showSnackbar(it)
            vm.dismissSnackbar()
        }
    }

    // The bottom bar appears only when the screen is not loading, has no error and has a non-null
    // product, so the spinner and error states get no cart controls. Only the bottom inner padding
    // is applied to the body, so the gallery image can extend under the status bar.
    Scaffold(
        bottomBar = {
            val p = state.product
            if (!state.loading && state.error == null && p != null) {
                // Decrease passes cartQty - 1 without clamping, so what happens below 1 is left to
                // setCartQty. Increase is capped at stock, with null stock taken as 0. For
                // example, with qty 3 and stock 3, min(4, 3) = 3 leaves the count unchanged.
                MeituanBottomBar(
                    product = p,
                    cartQty = state.cartQty,
                    cartTotal = state.cartTotal,
                    onOpenStore = onOpenStore,
                    onAskMerchant = onAskMerchant,
                    onOpenCart = { vm.setCartSheetOpen(true) },
                    onAddToCart = { vm.addToCart() },
                    onDecrease = { vm.setCartQty(state.cartQty - 1) },
                    onIncrease = { vm.setCartQty(minOf(state.cartQty + 1, p.stock ?: 0)) },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color(0xFFF5F6F8),
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = padding.calculateBottomPadding())
                .background(Color(0xFFF5F6F8)),
        ) {
            // The when checks loading, then error, then product, so a product held in state stays
            // hidden while loading. If none of the branches matches, the box stays empty.
            val p = state.product
            when {
                state.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.error != null ->
                    Text(
                        state.error ?: "",
                        modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        color = Color(0xFFCC0000),
                    )
                p != null -> {
                    ProductDetailScroll(
                        merchant = state.merchant,
                        product = p,
                        galleryUrls = state.galleryUrls,
                        onBack = onBack,
                    )
                }
            }
        }
    }

    // The sheet sits outside the Scaffold and depends only on cartSheetOpen. A swipe or scrim
    // dismiss calls setCartSheetOpen(false), which keeps the flag and the visible sheet in step.
    if (state.cartSheetOpen) {
        ModalBottomSheet(
            onDismissRequest = { vm.setCartSheetOpen(false) },
            sheetState = sheetState,
            containerColor = Color.White,
        ) {
            // The line callbacks read the current quantity from qtyForProduct at click time, not
            // from captured state. Increments are capped at that line's stock, and decrements go
            // through unclamped.
            MallCartSheetContent(
                state.cartItems,
                { pid -> vm.setCartLineQty(pid, vm.qtyForProduct(pid) - 1) },
                { pid, stock -> vm.setCartLineQty(pid, minOf(vm.qtyForProduct(pid) + 1, stock)) },
                { vm.clearCart() },
            )
        }
    }
}

/**
 * Scrollable body: a square gallery with a back button and a thumbnail strip, then a card with
 * price, coupons, title, delivery line, specs and description. Its only local state is the
 * selected image index.
 */
@Composable
private fun ProductDetailScroll(
    merchant: MallMerchant?,
    product: MallProduct,
    galleryUrls: List<String>,
    onBack: () -> Unit,
) {
    // The index survives recomposition but is reset whenever the body leaves composition.
    var imageIndex by remember { mutableIntStateOf(0) }
    // An empty gallery falls back to the single main image. If that image is also null,
    // listOfNotNull yields an empty list.
    val imgs = if (galleryUrls.isNotEmpty()) galleryUrls else listOfNotNull(product.imageUrl)
    // Resets the selection when the gallery list or the product id changes, so an index from an
    // earlier, longer gallery does not carry over.
    LaunchedEffect(galleryUrls, product.id) {
        imageIndex = 0
    }
    // The effect above runs after composition, so coerceIn clamps a stale index in the meantime:
    // with 3 images, index 5 becomes 2. coerceAtLeast(0) prevents coerceIn(0, -1), which would
    // throw for an empty list. In that case getOrNull(0) is null and the code falls back to
    // imageUrl.
    val shownImageUrl =
        imgs.getOrNull(imageIndex.coerceIn(0, (imgs.size - 1).coerceAtLeast(0))) ?: product.imageUrl

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Box(Modifier.fillMaxWidth()) {
            // A null or blank URL draws a grey square with the same 1:1 aspect, so the card below
            // stays in the same place.
            if (!shownImageUrl.isNullOrBlank()) {
                AsyncImage(
                    model = shownImageUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .background(Color(0xFFE8E8E8)),
                )
            }
            // statusBarsPadding keeps the back button out from under the status bar, because the
            // image itself is drawn beneath it.
            Row(
                Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(8.dp),
            ) {
                // clip comes before background, so the translucent white fill is drawn as a
                // circle.
                IconButton(
                    onClick = onBack,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.92f)),
                ) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = null)
                }
            }
            // The thumbnail strip appears only for two or more images. A tap sets imageIndex, and
            // the amber border goes on the thumbnail whose position equals that index.
            if (imgs.size > 1) {
                Row(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    imgs.forEachIndexed { idx, url ->
                        val sel = idx == imageIndex
                        Box(
                            Modifier
                                .size(48.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .border(
                                    width = 2.dp,
                                    color = if (sel) AccentAmber else Color.Transparent,
                                    shape = RoundedCornerShape(6.dp),
                                )
                                .clickable { imageIndex = idx },
                        ) {
                            AsyncImage(
                                model = url,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
            }
        }

        // The negative offset pulls the card 10dp up so its rounded top overlaps the bottom of the
        // image.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-10).dp),
            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        ) {
            Column(Modifier.padding(16.dp)) {
                // A missing price shows as 0.00. The original price shows only when it is strictly
                // greater: 12.00 against 15.00 shows both, while equal values show one.
                val price = product.price ?: 0.0
                val orig = product.originalPrice
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            "¥${String.format("%.2f", price)}",
                            color = PriceRed,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        if (orig != null && orig > price) {
                            Text(
                                "¥${String.format("%.2f", orig)}",
                                modifier = Modifier.padding(start = 8.dp),
                                color = Color(0xFFBBBBBB),
                                fontSize = 13.sp,
                            )
                        }
                    }
                    // Monthly sales appear only when positive, with a trailing plus.
                    val ms = product.monthlySales
                    if (ms != null && ms > 0) {
                        Text(
                            "月售${ms}+",
                            color = Color(0xFF999999),
                            fontSize = 13.sp,
                        )
                    }
                }

                // The chip row scrolls horizontally, so up to six chips stay on one line. Each
                // chip is a single line ending in an ellipsis.
                val chips = couponChips(product)
                if (chips.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for (line in chips) {
                            Surface(
                                shape = RoundedCornerShape(4.dp),
                                color = Color(0xFFFFF1F0),
                                border = BorderStroke(
                                    1.dp,
                                    CouponRed.copy(alpha = 0.6f),
                                ),
                            ) {
                                Text(
                                    line,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = CouponRed,
                                    fontSize = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // Only the first tag becomes a badge before the name. The 8dp spacer is added
                    // only when a badge is drawn.
                    val tag = tagTokens(product).firstOrNull()
                    if (!tag.isNullOrEmpty()) {
                        Surface(
                            shape = RoundedCornerShape(4.dp),
                            color = TagGreen.copy(alpha = 0.12f),
                        ) {
                            Text(
                                tag,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                color = TagGreen,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                    }
                    // weight(1f) gives the name the width left after the badge and lets it wrap to
                    // three lines.
                    Text(
                        product.name ?: "",
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF1A1A1A),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                val sub = product.subtitle?.takeIf { it.isNotEmpty() }
                if (sub != null) {
                    Text(
                        sub,
                        modifier = Modifier.padding(top = 6.dp),
                        color = SubtitleOrange,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }

                Spacer(Modifier.height(14.dp))
                // Uses the merchant's average delivery minutes. A null merchant gives the fallback
                // text.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("🛵", fontSize = 15.sp)
                    Text(
                        " ${estimateDeliveryLine(merchant?.avgDeliveryMinutes)}",
                        modifier = Modifier.padding(start = 4.dp),
                        color = Color(0xFF333333),
                        fontSize = 13.sp,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A fixed guarantee line, the same for every product.
                    Text("🛡", fontSize = 15.sp)
                    Text(
                        " 安心闪购 | 坏必赔",
                        modifier = Modifier.padding(start = 4.dp),
                        color = Color(0xFF666666),
                        fontSize = 13.sp,
                    )
                }

                // The divider and spacing are added only when a spec summary exists.
                val spec = product.specSummary?.takeIf { it.isNotEmpty() }
                if (spec != null) {
                    Spacer(Modifier.height(14.dp))
                    HorizontalDivider(color = Color(0xFFF0F0F0))
                    Spacer(Modifier.height(12.dp))
                    val cols = specColumns(spec)
                    // Three columns of weight 1f share the width equally. With fewer parts, the
                    // unsplit spec string is shown, bars included.
                    if (cols.size >= 3) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            cols.take(3).forEach { c ->
                                Text(
                                    c,
                                    modifier = Modifier.weight(1f),
                                    color = Color(0xFF666666),
                                    fontSize = 12.sp,
                                    maxLines = 4,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    } else {
                        Text(
                            spec,
                            color = Color(0xFF666666),
                            fontSize = 13.sp,
                            lineHeight = 20.sp,
                        )
                    }
                }

                // This 12dp spacer is always added. With a description, another 16dp follows, so
                // the heading sits 28dp below the previous section.
                Spacer(Modifier.height(12.dp))
                val desc = product.description?.takeIf { it.isNotEmpty() }
                if (desc != null) {
                    Spacer(Modifier.height(16.dp))
                    Text("商品详情", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        desc,
                        color = Color(0xFF333333),
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                    )
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Bottom bar: three shortcut icons at weight 0.18 each and an action area at weight 1. The action
 * area gets about 1/1.54 ≈ 65% of the width left after the fixed spacer and padding.
 */
@Composable
private fun MeituanBottomBar(
    product: MallProduct,
    cartQty: Int,
    cartTotal: Int,
    onOpenStore: () -> Unit,
    onAskMerchant: () -> Unit,
    onOpenCart: () -> Unit,
    onAddToCart: () -> Unit,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    // Null stock counts as 0. That disables the add button and switches its label to the sold-out
    // text.
    val stock = product.stock ?: 0
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        shape = RoundedCornerShape(0.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BottomIcon("店铺", "🏪", onOpenStore, Modifier.weight(0.18f))
            BottomIcon("问商家", "💬", onAskMerchant, Modifier.weight(0.18f))
            // The badge shows cartTotal, while the stepper to the right shows this product's
            // cartQty.
            BottomCartIcon(cartTotal, onOpenCart, Modifier.weight(0.18f))
            Spacer(Modifier.width(6.dp))
            // A quantity of zero or less shows the add button. Any positive quantity replaces it
            // with the stepper.
            if (cartQty <= 0) {
                Button(
                    onClick = onAddToCart,
                    modifier = Modifier
                        .weight(1f)
                        .height(46.dp),
                    enabled = stock > 0,
                    shape = RoundedCornerShape(23.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AccentAmber,
                        contentColor = Color(0xFF333333),
                        disabledContainerColor = Color(0xFFCCCCCC),
                    ),
                ) {
                    Text(
                        if (stock <= 0) "已售罄" else "加入购物车",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else {
                Row(
                    Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End,
                ) {
                    Text("已选 $cartQty ", color = Color(0xFF888888), fontSize = 13.sp)
                    // Decrease is never disabled. Its lower bound is left to the screen's callback
                    // and the view model.
                    TextButton(onClick = onDecrease, modifier = Modifier.size(36.dp)) { Text("−") }
                    Text("$cartQty", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // Enabled only while cartQty < stock, matching the cap in the screen's
                    // increase callback. For example, stock 5 and qty 5 disables it.
                    TextButton(
                        onClick = onIncrease,
                        modifier = Modifier.size(36.dp),
                        enabled = cartQty < stock,
                    ) { Text("+") }
                }
            }
        }
    }
}

/**
 * Draws an emoji over a one-line label. The caller's modifier, which carries the weight, comes
 * before clickable, so the whole weighted area can be tapped.
 */
@Composable
private fun BottomIcon(label: String, emoji: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clickable { onClick() }
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(emoji, fontSize = 20.sp)
        Text(
            label,
            color = Color(0xFF666666),
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The badge appears only for a positive count, and counts above 99 show "99+" (150 becomes 99+).
 * The offset nudges the badge past the top-right corner, and clipping before the background and
 * padding gives it rounded ends.
 */
@Composable
private fun BottomCartIcon(count: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier = modifier.clickable(onClick = onClick).padding(vertical = 4.dp)) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🛒", fontSize = 20.sp)
            Text("购物车", color = Color(0xFF666666), fontSize = 10.sp)
        }
        if (count > 0) {
            Text(
                text = if (count > 99) "99+" else count.toString(),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 4.dp, y = (-2).dp)
                    .clip(CircleShape)
                    .background(PriceRed)
                    .padding(horizontal = 5.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
