package api

import com.google.gson.annotations.SerializedName

/** Cart line item. */
data class MallCartItem(
    @SerializedName("cart_line_id") val cartLineId: Long? = null,
    val quantity: Int = 0,
    @SerializedName("product_id") val productId: Long = 0,
    @SerializedName("product_name") val productName: String? = null,
    val subtitle: String? = null,
    val price: Double? = null,
    @SerializedName("original_price") val originalPrice: Double? = null,
    val unit: String? = null,
    val stock: Int? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("merchant_id") val merchantId: Long = 0,
    @SerializedName("merchant_name") val merchantName: String? = null
)
