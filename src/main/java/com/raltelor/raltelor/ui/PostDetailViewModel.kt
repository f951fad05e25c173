/*
 * Holds one post's detail state for a screen and sends the user's comment, reply, vote and delete
 * actions to the repositories. refresh fills the post, isLoading and error flows. Launched actions
 * run on the IO dispatcher and pass their Result to a callback on the main thread. A successful
 * comment, reply or delete starts refresh and notifies the session that the post changed.
 */
package com.raltelor.raltelor.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import api.ApiCommentsRepository
import api.ApiPostsRepository
import api.Post
import api.UserSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PostDetailViewModel(private val postId: Int) : ViewModel() {

    private val _post = MutableStateFlow<Post?>(null)
    val post: StateFlow<Post?> = _post

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    fun refresh() {
        // A non-positive postId leaves nothing to load, so no request is made and the flows keep
        // their values.
        if (postId <= 0) return
        viewModelScope.launch(Dispatchers.IO) {
            _isLoading.value = true
            // The old error is cleared before the request. On failure the last loaded post stays
            // and only error changes.
            _error.value = null
            ApiPostsRepository.getPostDetail(postId, UserSession.getUserId())
                .onSuccess { _post.value = it }
                .onFailure { e -> _error.value = e.message ?: "加载帖子详情失败" }
            _isLoading.value = false
        }
    }

    fun addComment(content: String, onResult: (Result<Unit>) -> Unit) {
        if (postId <= 0) {
            onResult(Result.failure(IllegalArgumentException("帖子不存在")))
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // On success reload the post and tell other screens it changed
            val res = ApiPostsRepository.addComment(postId, UserSession.getUserId(), content)
                .map { refresh(); UserSession.notifyPostChanged(); Unit }
            // refresh launches its own coroutine, so onResult can run before the reloaded post
            // arrives.
            withContext(Dispatchers.Main) { onResult(res) }
        }
    }

    fun addReply(commentId: Int, content: String, onResult: (Result<Unit>) -> Unit) {
        // No postId check here, so with postId <= 0 the reply is still sent but the follow-up
        // refresh does nothing.
        viewModelScope.launch(Dispatchers.IO) {
            val res = ApiPostsRepository.addReply(commentId, UserSession.getUserId(), content)
                .map { refresh(); UserSession.notifyPostChanged(); Unit }
            withContext(Dispatchers.Main) { onResult(res) }
        }
    }

    /**
     * The postId parameter shadows the property. The returned pair goes only to the callback and
     * never updates post.
     */
    fun votePost(postId: Int, value: Int, onResult: (Result<Pair<Int, Int>>) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val res = ApiPostsRepository.votePost(postId, UserSession.getUserId(), value)
            withContext(Dispatchers.Main) { onResult(res) }
        }
    }

    fun voteComment(commentId: Int, value: Int, onResult: (Result<Pair<Int, Int>>) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val res = ApiPostsRepository.voteComment(commentId, UserSession.getUserId(), value)
            withContext(Dispatchers.Main) { onResult(res) }
        }
    }

    /**
     * Deletes one of my comments or replies; on success the post reloads. The server's refusal
     * comes back as success(false).
     */
    fun deleteComment(commentId: Int, onResult: (Result<Boolean>) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val res = ApiCommentsRepository.deleteComment(UserSession.getUserId(), commentId)
                .onSuccess { ok -> if (ok) { refresh(); UserSession.notifyPostChanged() } }
            withContext(Dispatchers.Main) { onResult(res) }
        }
    }
}
