/*
 * Builds InfoFragment's order cards inside runCatching, so the error() calls for a missing session
 * or a failed order list become a Result failure. It fetches up to 50 orders, then for each one
 * its detail, then products for image previews, all in sequence. Orders in hiddenOrderIds are
 * dropped only after every card is built.
 */
package com.raltelor.raltelor.ui

import api.MallApiClient
import api.UserSession

internal suspend fun InfoFragment.loadOrdersResult(): Result<List<InfoFragment.UserOrderCard>> = runCatching {
    val sessionId = UserSession.getSessionId()?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: error("请先登录")
    val ordersResponse = MallApiClient.service.getMyOrders(sessionId = sessionId, limit = 50)
    val ordersBody = ordersResponse.body()
    // A non-2xx status or a success flag that isn't true fails the whole load, and the server
    // message is used before the status code text.
    if (!ordersResponse.isSuccessful || ordersBody?.success != true) {
        error(ordersBody?.message ?: "订单加载失败 ${ordersResponse.code()}")
    }

    val cards = (ordersBody?.orders ?: emptyList()).map { order ->
        val orderId = order.id ?: 0L
        val merchantId = order.merchantId ?: 0L
        // An order without an id falls to 0 and skips the detail request, so its card has no
        // items, a total quantity of 0 and the fallback summary.
        val detailResponse = if (orderId > 0) {
            MallApiClient.service.getOrderDetail(
                sessionId = sessionId,
                orderId = orderId
            )
        } else {
            null
        }
        val detailBody = detailResponse?.body()
        val items = if (detailResponse != null && detailResponse.isSuccessful && detailBody?.success == true) {
            detailBody.items ?: emptyList()
        } else {
            emptyList()
        }
        val itemCount = items.sumOf { it.quantity ?: 0 }
        val firstItemName = items.firstOrNull()?.productName ?: "订单商品"
        // With three lines of quantity 2, 1 and 1, totalQty is 4 but the summary reads "name 等3件",
        // because it counts lines, not units.
        val previewName = if (items.size > 1) {
            "$firstItemName 等${items.size}件"
        } else {
            firstItemName
        }
        // Collect up to three product images; items without a usable image don't count
        val previewImages = ArrayList<String>()
        for (item in items) {
            if (previewImages.size >= 3) continue
            val productId = item.productId ?: continue
            // No product request is made unless both ids are positive, so an order without a
            // merchant id gets no images.
            if (productId > 0L && merchantId > 0L) {
                val productResponse = MallApiClient.service.getProduct(
                    merchantId = merchantId,
                    productId = productId
                )
                val productBody = productResponse.body()
                val imageUrl = if (productResponse.isSuccessful && productBody?.success == true) {
                    productBody.product?.imageUrl
                } else {
                    null
                }
                if (!imageUrl.isNullOrBlank()) {
                    previewImages.add(imageUrl)
                }
            }
        }
        InfoFragment.UserOrderCard(
            id = orderId,
            merchantId = merchantId,
            merchantName = order.merchantName ?: "商家",
            status = order.status,
            totalAmount = order.totalAmount ?: 0.0,
            totalQty = itemCount,
            summary = previewName,
            imageUrls = previewImages
        )
    }

    cards.filterNot { it.id in hiddenOrderIds }
}
