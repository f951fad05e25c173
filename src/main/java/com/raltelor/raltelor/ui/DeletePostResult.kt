/*
 * Deletes a post through the repository on behalf of the session's current user.
 */
package com.raltelor.raltelor.ui

import api.ApiPostsRepository
import api.UserSession

suspend fun InfoFragment.deletePostResult(postId: Int): Result<Boolean> {
    val uid = UserSession.getUserId()
    return ApiPostsRepository.deletePost(uid, postId)
}
