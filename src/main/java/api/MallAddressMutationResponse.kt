/*
 * Reply to a change on one address, with the affected address when present.
 */
package api

data class MallAddressMutationResponse(
    val success: Boolean = false,
    val message: String? = null,
    val address: MallAddress? = null
)
