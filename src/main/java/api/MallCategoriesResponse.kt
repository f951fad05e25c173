/*
 * Category list reply; fields missing from the JSON stay false or null.
 */
package api

data class MallCategoriesResponse(
    val success: Boolean = false,
    val categories: List<MallCategory>? = null
)
