/*
 * Reply carrying a list of addresses, which stays null when not sent.
 */
package api

data class MallAddressesResponse(
    val success: Boolean = false,
    val message: String? = null,
    val addresses: List<MallAddress>? = null
)
