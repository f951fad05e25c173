/*
 * Lists two interaction kinds, each paired with a lowercase string held in apiValue.
 */
package com.raltelor.raltelor.manager

enum class InteractionGroup(val apiValue: String) {
    LIKES("likes"),
    COMMENTS("comments")
}
