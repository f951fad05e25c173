/*
 * Builds the Intents that start each mall screen and puts each screen's ids in as Long extras.
 * Callers start the returned Intent themselves. The target activity has to read the same key
 * string.
 */
package com.raltelor.raltelor.ui.mall

import android.content.Context
import android.content.Intent

/**
 * 商城模块：统一导航入口。
 * 其他模块调用这些方法获取对应页面的 Intent。
 */
object MallNavigation {

    /** 按小区选店 - 商家列表 */
    fun intentToMerchantList(context: Context, communityId: Long): Intent =
        Intent(context, MallMerchantListActivity::class.java).apply {
            // The merchant list screen gets its community through this "community_id" extra.
            putExtra("community_id", communityId)
        }

    /** 进入店铺；可选 productId，仅在大于 0 时传入 */
    fun intentToStore(context: Context, merchantId: Long, productId: Long? = null): Intent =
        Intent(context, MallStoreActivity::class.java).apply {
            putExtra("merchant_id", merchantId)
            // The store screen can tell "no product" only by this key being missing, since zero,
            // negative and null are all left out.
            if (productId != null && productId > 0) putExtra("product_id", productId)
        }

    /** 收货地址列表 */
    fun intentToAddresses(context: Context): Intent =
        Intent(context, MallAddressesActivity::class.java)

    /** 结算 */
    fun intentToCheckout(context: Context, merchantId: Long): Intent =
        Intent(context, MallCheckoutActivity::class.java).apply {
            // MallOrderDetailActivity also writes the literal key "merchant_id" when it opens
            // checkout, so both places must keep the same key.
            putExtra("merchant_id", merchantId)
        }

    /** 商品详情 */
    fun intentToProductDetail(context: Context, merchantId: Long, productId: Long): Intent =
        Intent(context, MallProductDetailActivity::class.java).apply {
            putExtra("merchant_id", merchantId)
            putExtra("product_id", productId)
        }
}
