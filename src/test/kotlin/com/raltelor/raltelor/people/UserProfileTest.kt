package com.raltelor.raltelor.people

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.raltelor.raltelor.ChatActivity
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.ui.UserProfileActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Another user's profile (UserProfileActivity, extra user_id): profile, posts, block, report, delete. */
@RunWith(RobolectricTestRunner::class)
class UserProfileTest {
    @get:Rule
    val rule = TestSupport.composeRule()

    @Before
    fun useThisTestsChoreographer() = TestSupport.useThisTestsChoreographer()
    private val app = RuntimeEnvironment.getApplication()
    private var scenario: ActivityScenario<UserProfileActivity>? = null

    @After
    fun close() { scenario?.close() }

    private fun open(userId: Int) {
        scenario = ActivityScenario.launch(Intent(app, UserProfileActivity::class.java).putExtra("user_id", userId))
    }

    private fun waitForText(text: String) = TestSupport.waitUntil(message = text) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForToast(text: String) = TestSupport.waitUntil(message = "toast $text") {
        ShadowToast.getTextOfLatestToast() == text
    }

    private fun post(user: TestUser, content: String): Int =
        TestSupport.call("POST", "https://forum.example/add_post",
            JSONObject().put("user_id", user.id.toString()).put("title", "").put("content", content).put("media_links", JSONArray()),
            user.session).getInt("post_id")

    @Test
    fun showsTheUsersProfileAndPostsAndMessagesThem() {
        val me = PeopleFixtures.newUser("看")
        val other = PeopleFixtures.newUser("主页")
        post(other, "第一篇 ${other.nickname}")
        post(other, "第二篇 ${other.nickname}")
        PeopleFixtures.signIn(app, me)

        open(other.id)
        waitForText(other.nickname)
        waitForText("第一篇 ${other.nickname}")
        rule.onNodeWithText("第二篇 ${other.nickname}").assertExists()
        // Not my posts: nothing to delete.
        assertEquals(0, rule.onAllNodesWithText("删除").fetchSemanticsNodes().size)

        rule.onNodeWithText("私信").performClick()
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals(other.id, chat.getIntExtra("otherId", 0))
        assertEquals(other.nickname, chat.getStringExtra("nickname"))
    }

    @Test
    fun blockAndReportReachTheStandIn() {
        val me = PeopleFixtures.newUser("拉")
        val other = PeopleFixtures.newUser("被拉")
        PeopleFixtures.signIn(app, me)
        open(other.id)
        waitForText(other.nickname)

        rule.onNodeWithContentDescription("更多操作").performClick()
        rule.onNodeWithText("拉黑此用户").performClick()
        waitForToast("已拉黑该用户")
        val blocked = TestSupport.call("GET", "https://app.example/api/blocked_users", sessionId = me.session).getJSONArray("blocked_user_ids")
        assertEquals(other.id, blocked.getInt(0))

        rule.onNodeWithContentDescription("更多操作").performClick()
        rule.onNodeWithText("投诉该用户").performClick()
        rule.waitForIdle()
        val sheet = ShadowDialog.getLatestDialog()
        PeopleFixtures.findText(sheet.window!!.decorView, "诈骗信息")!!.performClick()
        waitForToast("投诉已提交，我们将尽快审核处理")
        val report = TestSupport.call("GET", "https://app.example/api/my_reports", sessionId = me.session).getJSONArray("reports").getJSONObject(0)
        assertEquals(other.id, report.getInt("post_id"))
        assertEquals("诈骗信息", report.getString("reason"))
        assertEquals("user", report.getString("target_type"))
    }

    @Test
    fun deletesMyOwnPostShownThere() {
        val me = PeopleFixtures.newUser("删")
        post(me, "要删的 ${me.nickname}")
        PeopleFixtures.signIn(app, me)
        open(me.id)
        waitForText("要删的 ${me.nickname}")

        rule.onNodeWithText("删除").performClick()
        waitForToast("已删除帖子")
        rule.onNodeWithText("要删的 ${me.nickname}").assertDoesNotExist()
        val posts = TestSupport.call("GET", "https://forum.example/my_posts_json?user_id=${me.id}").getJSONArray("posts")
        assertTrue(posts.length() == 0)
    }
}
