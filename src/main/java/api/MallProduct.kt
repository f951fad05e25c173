package api

import com.google.gson.annotations.SerializedName

/** 商品 */
data class MallProduct(
    val id: Long = 0,
    @SerializedName("merchant_id") val merchantId: Long? = null,
    @SerializedName("category_id") val categoryId: Double? = null,
    val name: String? = null,
    val subtitle: String? = null,
    val description: String? = null,
    val price: Double? = null,
    @SerializedName("original_price") val originalPrice: Double? = null,
    val unit: String? = null,
    val stock: Int? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    @SerializedName("gallery_json") val galleryJson: String? = null,
    @SerializedName("detail_url") val detailUrl: String? = null,
    val rating: Double? = null,
    @SerializedName("monthly_sales") val monthlySales: Int? = null,
    val tags: String? = null,
    @SerializedName("discount_info") val discountInfo: String? = null,
    @SerializedName("spec_summary") val specSummary: String? = null,
)
