/*
 * Tests PostDetailActivity and its CommentRow against the forum endpoints. Fixture data is made
 * directly through TestSupport.call (add_post after a login, add_comment, add_reply, delete_post),
 * and the app's own user is set with TestSupport.signIn, so author and reader can be different
 * users. The screen is launched through ActivityScenario with post_id and optionally reply_id, and
 * closed after each test. Screen checks wait through the Compose rule, while server-side checks
 * poll post_detail_json with TestSupport.waitUntil. One test renders CommentRow alone in a bare
 * ComponentActivity to check how its shown score moves on a vote.
 */
package com.raltelor.raltelor.ui

import android.content.Context
import android.content.Intent
import android.view.Choreographer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import api.Comment
import com.raltelor.raltelor.TestSupport
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import kotlin.coroutines.ContinuationInterceptor

@RunWith(RobolectricTestRunner::class)
class PostDetailTest {
    @get:Rule val rule = TestSupport.composeRule()

    @Before
    fun useThisTestsChoreographer() = TestSupport.useThisTestsChoreographer()

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val forum = "https://forum.example"
    /**
     * JUnit makes a new instance per test, so every test gets its own tag and its texts are unique
     * on the shared server.
     */
    private val tag = System.nanoTime().toString()

    /** A new post by [phone]'s user (through add_post), returning its id. */
    private fun newPost(phone: String, content: String, media: JSONArray = JSONArray()): Int {
        // The author logs in with the shared test password to get user_id and session_id, then
        // posts as that user; the app's signed-in user can be someone else.
        val login = TestSupport.call("POST", "https://api.example/api/auth/login", JSONObject().put("phone", phone).put("password", "pass1234"))
        val body = JSONObject().put("user_id", login.getString("user_id")).put("title", "").put("content", content).put("media_links", media)
        return TestSupport.call("POST", "$forum/add_post", body, login.getString("session_id")).getInt("post_id")
    }

    private fun comment(postId: Int, userId: Int, text: String) =
        TestSupport.call("POST", "$forum/add_comment", JSONObject().put("post_id", postId).put("user_id", "$userId").put("content", text)).getInt("comment_id")

    private fun reply(commentId: Int, userId: Int, text: String) =
        TestSupport.call("POST", "$forum/add_reply", JSONObject().put("comment_id", commentId).put("user_id", "$userId").put("content", text)).getInt("reply_id")

    /**
     * Read as userId, so user_vote in the answer is that user's own vote.
     */
    private fun detail(postId: Int, userId: Int) = TestSupport.call("GET", "$forum/post_detail_json?post_id=$postId&user_id=$userId")

    /**
     * Kept so close() can end the launched screen; stays null in tests that never call open.
     */
    private var scenario: ActivityScenario<PostDetailActivity>? = null

    private fun open(postId: Int?, replyId: Int? = null) {
        val intent = Intent(ctx, PostDetailActivity::class.java)
        // Extras are put only when given, so open(null) launches with no post_id at all.
        postId?.let { intent.putExtra("post_id", it) }
        replyId?.let { intent.putExtra("reply_id", it) }
        scenario = ActivityScenario.launch(intent)
    }

    @After
    fun close() {
        scenario?.close()
    }

    /** True while the reply sheet (the only text field) is open. */
    private fun editing() = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()

    /**
     * True when any node shows exactly this text; unlike onNodeWithText it does not fail when none
     * does.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits on the screen: Compose's own wait also runs the screen's effects (its state collectors). */
    private fun waitScreen(condition: () -> Boolean) = rule.waitUntil(timeoutMillis = TestSupport.WAIT_MS, condition = condition)

    private fun waitShown(text: String) = waitScreen { shown(text) }

    @Test
    fun opensPostWithCommentsAndTargetReply() {
        // The app signs in one user while another writes the post with one image link, which must
        // show as 图片 nodes.
        TestSupport.signIn(ctx, "13800000003")
        val media = JSONArray().put(JSONObject().put("type", "image").put("url", "https://uploads.example/media/k/a.jpg"))
        val postId = newPost("13800000002", "爬山帖 $tag", media)
        val c1 = comment(postId, 1001, "第一条 $tag")
        comment(postId, 1003, "第二条 $tag")
        val r = reply(c1, 1002, "楼主回复 $tag")
        // reply_id names the reply under the first comment.
        open(postId, replyId = r)
        waitShown("爬山帖 $tag")
        rule.onNodeWithText("第一条 $tag").assertExists()
        rule.onNodeWithText("第二条 $tag").assertExists()
        // The target reply's comment opens by itself.
        rule.onNodeWithText("楼主回复 $tag").assertExists()
        // The (1) in the label shows the opened comment holds exactly the one reply.
        rule.onNodeWithText("收起回复 (1)").assertExists()
        assertTrue(rule.onAllNodesWithContentDescription("图片").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun addsCommentAndReply() {
        TestSupport.signIn(ctx, "13800000001")
        val postId = newPost("13800000002", "求评论 $tag")
        open(postId)
        // The no-comments text means loading has finished before the input is tapped.
        waitShown("还没有评论，来抢沙发吧")
        rule.onNodeWithText("说点什么...").performClick()
        // The sheet's only text field is found by its set-text action, not by a label.
        rule.onNode(hasSetTextAction()).performTextInput("我的评论 $tag")
        rule.onNodeWithText("发送").performClick()
        // The sheet must close and the new comment show before that comment is tapped.
        waitScreen { !editing() && shown("我的评论 $tag") }
        // Tapping a comment opens the sheet again as a reply to it.
        rule.onNodeWithText("我的评论 $tag").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("我的回复 $tag")
        rule.onNodeWithText("发送").performClick()
        waitScreen { !editing() && shown("我的回复 $tag") }
        val comments = detail(postId, 1001).getJSONObject("post").getJSONArray("comments")
        // Ours is the only comment, so the reply must be the first reply of comments[0].
        assertEquals("我的回复 $tag", comments.getJSONObject(0).getJSONArray("replies").getJSONObject(0).getString("content"))
    }

    @Test
    fun votesToggleAsTheServerSays() {
        TestSupport.signIn(ctx, "13800000001")
        val postId = newPost("13800000002", "投票帖 $tag")
        val c = comment(postId, 1002, "投票评论 $tag")
        open(postId)
        waitShown("投票帖 $tag")
        // Re-reads the post on every call, so each poll sees the latest score and vote.
        val post = { detail(postId, 1001).getJSONObject("post") }
        // Index 0 is the post's Upvote and index 1 the first comment's, in screen order.
        val up = { i: Int -> rule.onAllNodesWithContentDescription("Upvote")[i].performClick() }
        up(0)
        TestSupport.waitUntil(message = "post upvoted") { post().getInt("user_vote") == 1 }
        // The post's new score of 1 must also be on screen.
        waitShown("1")
        // A second tap on the same Upvote takes the vote back, returning both user_vote and score
        // to 0.
        up(0)
        TestSupport.waitUntil(message = "post vote taken back") { post().getInt("user_vote") == 0 && post().getInt("score") == 0 }
        waitScreen { !shown("1") }
        up(1)
        // The comment's vote goes through the same toggle; its score and user_vote are read from
        // comments[0].
        TestSupport.waitUntil(message = "comment upvoted") { post().getJSONArray("comments").getJSONObject(0).getInt("score") == 1 }
        up(1)
        TestSupport.waitUntil(message = "comment vote taken back") { post().getJSONArray("comments").getJSONObject(0).getInt("user_vote") == 0 }
        // Confirms comments[0] is the comment made above, so the checks read the right comment.
        assertEquals(c, post().getJSONArray("comments").getJSONObject(0).getInt("id"))
    }

    @Test
    fun commentVoteFromTheOtherSideMovesTheScoreByTwo() {
        val votes = mutableListOf<Int>()
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // CommentRow starts at score 1 with the user's vote already 1, and onVote only records the
        // values it is sent.
        controller.get().setContent {
            CommentRow(Comment(id = 7, content = "评论 $tag", score = 1, user_vote = 1), 0, "", emptySet(),
                onToggleExpand = {}, onReplyTap = {}, onUserTap = {}, onVote = { _, v -> votes += v }, onDelete = {})
        }
        try {
            // Switching from up to down moves the shown score by two, 1 to -1, and sends -1.
            rule.onNodeWithContentDescription("Downvote").performClick()
            rule.onNodeWithText("-1").assertExists()
            // Switching back moves it by two again, -1 to 1, and sends 1.
            rule.onNodeWithContentDescription("Upvote").performClick()
            rule.onNodeWithText("1").assertExists()
            assertEquals(listOf(-1, 1), votes)
        } finally {
            // Runs even when an assertion fails, so the bare activity does not stay composing into
            // the next test.
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun deletesMyCommentButOffersNoDeleteOnOthers() {
        TestSupport.signIn(ctx, "13800000001")
        val postId = newPost("13800000002", "删评论帖 $tag")
        comment(postId, 1002, "别人的 $tag")
        comment(postId, 1001, "我自己的 $tag")
        open(postId)
        waitShown("别人的 $tag")
        // A long press on another user's comment must not bring up the delete confirmation.
        rule.onNodeWithText("别人的 $tag").performTouchInput { longClick() }
        assertTrue(!shown("确认删除这条评论？此操作无法撤销。"))
        rule.onNodeWithText("我自己的 $tag").performTouchInput { longClick() }
        waitShown("确认删除这条评论？此操作无法撤销。")
        rule.onNodeWithText("删除").performClick()
        waitScreen { !shown("我自己的 $tag") }
        // Only the other user's comment remains on the server.
        assertEquals(1, detail(postId, 1001).getJSONObject("post").getJSONArray("comments").length())
    }

    @Test
    fun deletedPostShowsDeleted() {
        TestSupport.signIn(ctx, "13800000001")
        val postId = newPost("13800000002", "将被删除 $tag")
        // The author deletes the post before the screen opens, so the first load already finds it
        // deleted.
        TestSupport.call("POST", "$forum/delete_post", JSONObject().put("user_id", "1002").put("post_id", postId))
        open(postId)
        waitShown("该内容已删除")
    }

    @Test
    fun blankCommentIsNotSent() {
        TestSupport.signIn(ctx, "13800000001")
        val postId = newPost("13800000002", "空评论帖 $tag")
        open(postId)
        waitShown("空评论帖 $tag")
        rule.onNodeWithText("说点什么...").performClick()
        // Three spaces count as blank.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        rule.onNodeWithText("发送").performClick()
        // A fixed wait instead of a condition, since the check is that nothing arrives.
        Thread.sleep(500)
        rule.waitForIdle()
        // Still no comment on the server, and the 发送 button is still on screen.
        assertEquals(0, detail(postId, 1001).getJSONObject("post").getInt("comment_count"))
        rule.onNodeWithText("发送").assertExists()
    }

    @Test
    fun missingPostIdShowsErrorState() {
        // Without post_id the screen shows its error text and a 重试 button.
        open(null)
        waitShown("帖子不存在")
        rule.onNodeWithText("重试").assertExists()
    }
}
