/*
 * Gson request body whose product id is sent under the key product_id, with quantity defaulting to
 * one.
 */
package api

import com.google.gson.annotations.SerializedName

data class AddCartBody(
    @SerializedName("product_id") val productId: Long,
    val quantity: Int = 1
)
