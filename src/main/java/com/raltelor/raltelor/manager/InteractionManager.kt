/*
 * Holds interaction notification state as StateFlows and fills them from InteractionApiClient on
 * an IO coroutine scope. refreshSummary and sendRead set the two unread counts. refreshList loads
 * pages into notifications and stores the next cursors, and listJob tracks the one list load that
 * is current. Marking as read changes the local rows before the server is asked, and the server's
 * reply then sets the counts. Each public loader returns at once when UserSession has no non-blank
 * session id.
 */
package com.raltelor.raltelor.manager

import android.content.Context
import android.util.Log
import android.widget.Toast
import api.InteractionApiClient
import api.InteractionListResult
import api.InteractionNotification
import api.InteractionReadRequest
import api.InteractionReadResponse
import api.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Likes and comments notifications: unread counts for the Messages tab, and the paged list of the
 * interaction center. Calls go to InteractionApiClient with the UserSession's session id.
 */
class InteractionManager private constructor(context: Context) {

    /**
     * The application context is kept because the singleton outlives any screen. It is used only
     * for toasts.
     */
    private val appContext = context.applicationContext
    /**
     * With SupervisorJob, one failed request does not cancel the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Holds rows of the group in currentGroup only.
     */
    private val _notifications = MutableStateFlow<List<InteractionNotification>>(emptyList())
    val notifications: StateFlow<List<InteractionNotification>> = _notifications.asStateFlow()

    private val _likesUnreadCount = MutableStateFlow(0)
    val likesUnreadCount: StateFlow<Int> = _likesUnreadCount.asStateFlow()

    private val _commentsUnreadCount = MutableStateFlow(0)
    val commentsUnreadCount: StateFlow<Int> = _commentsUnreadCount.asStateFlow()

    /**
     * Starts at COMMENTS, so a first selectGroup(COMMENTS) loads nothing.
     */
    private val _currentGroup = MutableStateFlow(InteractionGroup.COMMENTS)
    val currentGroup: StateFlow<InteractionGroup> = _currentGroup.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * The next two flows hold the cursors from the last page and are sent with the next non-reset
     * request. Retrofit omits a null cursor from the query.
     */
    private val _nextCursorTime = MutableStateFlow<String?>(null)
    val nextCursorTime: StateFlow<String?> = _nextCursorTime.asStateFlow()

    private val _nextCursorId = MutableStateFlow<Long?>(null)
    val nextCursorId: StateFlow<Long?> = _nextCursorId.asStateFlow()

    /**
     * Read only by handlePushRefresh.
     */
    @Volatile private var interactionCenterActive = false
    @Volatile private var listJob: Job? = null

    /**
     * Read anew on each access rather than captured once.
     */
    private val service get() = InteractionApiClient.service

    fun refreshSummary() {
        val sessionId = UserSession.getSessionId()?.takeIf { it.isNotBlank() } ?: return
        scope.launch {
            try {
                // body() is null for a non-2xx reply, and then both counts keep their old values.
                val body = service.getSummary(sessionId).body()
                if (body?.success == true) {
                    _likesUnreadCount.value = body.likesUnreadCount
                    _commentsUnreadCount.value = body.commentsUnreadCount
                }
            } catch (e: Exception) {
                Log.w(TAG, "summary failed: ${e.message}")
            }
        }
    }

    /**
     * Loads the group's first page ([reset]) or the page after the current cursors. A reset drops
     * the rows of another group at once.
     */
    fun refreshList(group: InteractionGroup, reset: Boolean) {
        val sessionId = UserSession.getSessionId()?.takeIf { it.isNotBlank() } ?: return
        // A next-page request made while a load runs is dropped. For example, two quick scroll
        // triggers fetch one page. A reset goes through and cancels the load instead.
        if (!reset && listJob?.isActive == true) return
        val cursorTime = if (reset) null else _nextCursorTime.value
        val cursorId = if (reset) null else _nextCursorId.value
        // Switching groups clears the old rows before the first page arrives. A reset of the same
        // group keeps showing its rows until they are replaced.
        if (group != _currentGroup.value) _notifications.value = emptyList()
        _currentGroup.value = group
        listJob?.cancel()
        _isLoading.value = true
        // Started only once it is listJob, so the finally below can tell whether it is still current.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // On failure, the rows and cursors stay as they were, and finally still runs.
                val page = fetchPage(sessionId, group, cursorTime, cursorId) ?: return@launch
                // A load cancelled during the fetch stops here, so its stale page is never
                // written.
                ensureActive()
                // distinctBy keeps the first row for each id. For example, current ids [5, 4] plus
                // a page of [4, 3] give [5, 4, 3], with the older 4 kept.
                _notifications.update { current ->
                    if (reset) page.items else (current + page.items).distinctBy { it.id }
                }
                _nextCursorTime.value = page.nextCursorTime
                _nextCursorId.value = page.nextCursorId
            } finally {
                // Only the current job clears the flag. An older, cancelled job that finishes late
                // leaves the newer load still marked as loading.
                if (listJob === coroutineContext[Job]) _isLoading.value = false
            }
        }
        listJob = job
        job.start()
    }

    fun selectGroup(group: InteractionGroup) {
        if (group == _currentGroup.value) return
        refreshList(group, reset = true)
    }

    /**
     * The rows change at once and are not reverted if the server call fails.
     */
    fun markAsRead(ids: List<Long>, showToast: Boolean = true) {
        val sessionId = UserSession.getSessionId()?.takeIf { it.isNotBlank() } ?: return
        _notifications.update { list ->
            list.map { if (it.id in ids) it.copy(isRead = true, unreadEventCount = 0) else it }
        }
        sendRead(sessionId, InteractionReadRequest(ids = ids), showToast)
    }

    fun markAllAsRead(group: InteractionGroup) {
        val sessionId = UserSession.getSessionId()?.takeIf { it.isNotBlank() } ?: return
        // Rows of another group are not on screen, so they are left alone and only the server is
        // told.
        if (group == _currentGroup.value) {
            _notifications.update { list -> list.map { it.copy(isRead = true, unreadEventCount = 0) } }
        }
        sendRead(sessionId, InteractionReadRequest(groupType = group.apiValue, markAll = true), showToast = true)
    }

    fun setInteractionCenterActive(active: Boolean) {
        interactionCenterActive = active
    }

    /** A push or the web page says something new happened: counts, and the open center's list. */
    fun handlePushRefresh() {
        refreshSummary()
        // Reloads the list only while setInteractionCenterActive(true) is in effect.
        if (interactionCenterActive) refreshList(_currentGroup.value, reset = true)
    }

    /**
     * Leaves currentGroup unchanged. isLoading is cleared here as well as by the cancelled job's
     * finally.
     */
    fun clearCache() {
        listJob?.cancel()
        _notifications.value = emptyList()
        _likesUnreadCount.value = 0
        _commentsUnreadCount.value = 0
        _isLoading.value = false
        _nextCursorTime.value = null
        _nextCursorId.value = null
    }

    /**
     * Returns null on an exception, on a null body or on success not being true. A null item list
     * becomes an empty page.
     */
    private suspend fun fetchPage(
        sessionId: String,
        group: InteractionGroup,
        cursorTime: String?,
        cursorId: Long?
    ): InteractionListResult? {
        return try {
            val body = service.getList(sessionId, group.apiValue, PAGE_SIZE, cursorTime, cursorId).body()
            if (body?.success != true) return null
            InteractionListResult(body.items.orEmpty(), body.nextCursorTime, body.nextCursorId)
        } catch (e: Exception) {
            Log.w(TAG, "list failed: ${e.message}")
            null
        }
    }

    private fun sendRead(sessionId: String, request: InteractionReadRequest, showToast: Boolean) {
        scope.launch {
            val body: InteractionReadResponse? = try {
                service.markRead(sessionId, request).body()
            } catch (e: Exception) {
                Log.w(TAG, "mark read failed: ${e.message}")
                null
            }
            // On success, the server's counts replace the local ones.
            if (body?.success == true) {
                _likesUnreadCount.value = body.likesUnreadCount
                _commentsUnreadCount.value = body.commentsUnreadCount
            } else if (showToast) {
                // Toast must be shown on the main thread. The server's message is preferred over
                // the default text.
                withContext(Dispatchers.Main) {
                    Toast.makeText(appContext, body?.message ?: "标记已读失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        private const val TAG = "InteractionManager"
        /**
         * Sent as the limit for every page.
         */
        private const val PAGE_SIZE = 20

        @Volatile private var instance: InteractionManager? = null

        /**
         * Double-checked locking. The first caller's application context is kept, and later
         * contexts are ignored.
         */
        fun getInstance(context: Context): InteractionManager =
            instance ?: synchronized(this) {
                instance ?: InteractionManager(context).also { instance = it }
            }
    }
}
