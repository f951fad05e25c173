/*
 * A key selector that returns null for every item.
 */
package com.raltelor.raltelor.ui

private object LikedPostsNoKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
