/*
 * Reports success, a message and an optional MallAddress; success defaults to false.
 */
package api

data class CreateAddressResponse(
    val success: Boolean = false,
    val message: String? = null,
    val address: MallAddress? = null
)
