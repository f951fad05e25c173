/*
 * Fetches the session user's liked posts, paired with an integer, from the repository.
 */
package com.raltelor.raltelor.ui

import api.ApiPostsRepository
import api.Post
import api.UserSession

suspend fun InfoFragment.fetchLikesResult(): Result<Pair<List<Post>, Int>> {
    val uid = UserSession.getUserId()
    return ApiPostsRepository.getUserLikes(uid)
}
