/*
 * JSON request body whose only field is the integer quantity.
 */
package api

data class CartQtyBody(val quantity: Int)
