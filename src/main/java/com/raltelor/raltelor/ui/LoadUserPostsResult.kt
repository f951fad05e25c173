/*
 * Loads the posts of the current session's user from ApiPostsRepository.
 */
package com.raltelor.raltelor.ui

import api.ApiPostsRepository
import api.UserSession

internal suspend fun fetchPostsResult() = ApiPostsRepository.getUserPosts(UserSession.getUserId())
