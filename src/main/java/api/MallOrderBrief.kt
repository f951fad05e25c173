/*
 * Smallest order reference, carrying only an id that may be null.
 */
package api

data class MallOrderBrief(
    val id: Long? = null
)
