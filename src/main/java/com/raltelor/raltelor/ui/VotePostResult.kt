/*
 * Forwards a vote to the repository and returns its result unchanged.
 */
package com.raltelor.raltelor.ui

import api.ApiPostsRepository

suspend fun InfoFragment.votePostResult(
    postId: Int,
    uid: String,
    value: Int
): Result<Pair<Int, Int>> {
    return ApiPostsRepository.votePost(postId, uid, value)
}
