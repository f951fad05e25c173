package com.raltelor.raltelor.ui

import api.ApiPostsRepository
import api.UserSession

/**
 * Passes UserSession.userId unchanged, even when it is null.
 */
private suspend fun loadUserPostsResult() = ApiPostsRepository.getUserPosts(UserSession.userId)
