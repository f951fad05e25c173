/*
 * Tests InteractionCenterActivity against fresh server accounts. A comment by another user must
 * show in the comments group, and simply showing it must bring both the server's and
 * InteractionManager's unread count to zero. Tapping it must open PostDetailActivity for the post.
 * With 21 comments, "加载更多" must fetch the rest and then go away. An unknown group must fall back
 * to comments with the tabs shown, while a known group hides them.
 */
package com.raltelor.raltelor.chat

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.manager.InteractionManager
import com.raltelor.raltelor.ui.InteractionCenterActivity
import com.raltelor.raltelor.ui.PostDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InteractionTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun useThisTestsChoreographer() = TestSupport.useThisTestsChoreographer()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @After fun closeScreens() = scenarios.forEach { it.close() }

    /**
     * Reads the unread counts straight from the server with the user's own session.
     */
    private fun summary(u: StandInUser) = TestSupport.call("GET", "https://api.example/interactions/summary", sessionId = u.sid)

    private fun openCenter(group: String) {
        scenarios += ActivityScenario.launch<InteractionCenterActivity>(
            Intent(app, InteractionCenterActivity::class.java).putExtra("interaction_group", group))
    }

    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun commentByAnotherUserShowsInTheCenterAndReadingItLowersTheCount() {
        val (me, bob) = Users.create() to Users.create()
        val postId = Users.post(me)
        Users.comment(bob, postId, "nice post")
        // Checked before the app opens, so the later drop to 0 comes from the screen.
        assertEquals(1, summary(me).getInt("comments_unread_count"))
        Users.signInApp(app, me)
        openCenter("comments")
        compose.waitForText("${bob.nick} 评论了你的帖子")
        compose.onNodeWithText("nice post").assertExists()
        // No tap happens before this wait, so opening the list alone must mark the comment read.
        compose.waitUntil(TestSupport.WAIT_MS) { summary(me).getInt("comments_unread_count") == 0 }
        compose.waitUntil(TestSupport.WAIT_MS) { InteractionManager.getInstance(app).commentsUnreadCount.value == 0 }
        // A single comment fits on the first page, so no load-more button may show.
        compose.onNodeWithText("加载更多").assertDoesNotExist()

        // Drains older starts so that .last() is the one caused by the tap.
        startedActivities()
        compose.onNodeWithText("nice post").performClick()
        val opened = startedActivities().last()
        assertEquals(PostDetailActivity::class.java.name, opened.component?.className)
        assertEquals(postId, opened.getIntExtra("post_id", 0))
    }

    @Test
    fun loadMorePagesWithBothCursorsUntilTheLastPage() {
        val (me, bob) = Users.create() to Users.create()
        val postId = Users.post(me)
        // The test expects 21 comments to need a second page: "comment 20" shows first and the
        // load-more button exists, and one tap must bring the total to exactly 21.
        repeat(21) { Users.comment(bob, postId, "comment $it") }
        Users.signInApp(app, me)
        openCenter("comments")
        compose.waitForText("comment 20")
        // The button sits at the end of the list, off screen, so the list is scrolled to it before
        // the click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多"))
        compose.onNodeWithText("加载更多").performClick()
        compose.waitUntil(TestSupport.WAIT_MS) { InteractionManager.getInstance(app).notifications.value.size == 21 }
        // "comment 0" is the oldest and comes last; once it is reached, no further load-more may
        // remain.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("comment 0"))
        compose.onNodeWithText("加载更多").assertDoesNotExist()
    }

    @Test
    fun unknownGroupShowsCommentsWithTabsAndAKnownGroupHidesThem() {
        Users.signInApp(app, Users.create())
        // "bogus" matches no group, so the screen must fall back to comments and show the tabs.
        openCenter("bogus")
        compose.waitForText("暂时还没有评论和回复")
        compose.onNodeWithText("评论和回复").assertExists()
        compose.onNodeWithText("赞").performClick()
        compose.waitForText("暂时还没有点赞通知")
        // Removed from the list as well as closed, so that closeScreens does not close it a second
        // time.
        scenarios.removeAt(0).close()

        openCenter("likes")
        compose.waitForText("暂时还没有点赞通知")
        // With a known group the tabs must be hidden, while the group's own empty text still
        // shows.
        compose.onNodeWithText("评论和回复").assertDoesNotExist()
    }
}
