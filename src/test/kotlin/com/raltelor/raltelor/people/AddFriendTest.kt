/*
 * Runs AddFriendActivity, which the rule launches before each test, against the user search and
 * friend-request endpoints. search replaces the text in the one editable field and presses 搜索.
 * Results are awaited by polling Compose nodes or the latest toast. The recipient's request list
 * is then read back from the server. Users come from PeopleFixtures and are signed into the
 * activity that is already running.
 */
package com.raltelor.raltelor.people

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.ui.AddFriendActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Add friend (menu 添加朋友): search users by id or nickname on server.example and send a request. */
@RunWith(RobolectricTestRunner::class)
class AddFriendTest {
    @get:Rule
    val rule = createAndroidComposeRule<AddFriendActivity>()

    @Before
    fun useThisTestsChoreographer() = TestSupport.useThisTestsChoreographer()

    private fun search(query: String) {
        // hasSetTextAction must match exactly one node, so the screen must keep a single editable
        // field.
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
        rule.onNodeWithText("搜索").performClick()
    }

    private fun waitForText(text: String) = TestSupport.waitUntil(message = text) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForToast(text: String) = TestSupport.waitUntil(message = "toast $text") {
        ShadowToast.getTextOfLatestToast() == text
    }

    @Test
    fun searchByNicknameThenRequestReachesThatUser() {
        val me = PeopleFixtures.newUser("甲")
        val other = PeopleFixtures.newUser("Friend")
        PeopleFixtures.signIn(rule.activity, me)

        // Part of the nickname, in another case.
        search(other.nickname.lowercase().drop(2))
        // A nickname beginning "Friend" is searched for with lowercase text starting "iend".
        // Finding the user shows that matching works on part of the name and ignores case.
        waitForText(other.nickname)
        rule.onNodeWithText("添加").performClick()
        waitForToast("好友申请已发送")
        val requests = TestSupport.call("GET", "https://app.example/apind/friends/list", sessionId = other.session).getJSONArray("requests")
        // My request must be the first one in the other user's requests.
        assertEquals(me.id, requests.getJSONObject(0).getInt("user_id"))
    }

    @Test
    fun blankSearchOnlyAsksForInput() {
        search("   ")
        // A blank query shows the prompt, and no result row with 添加 may appear.
        rule.waitForIdle()
        rule.onNodeWithText("请输入昵称或用户ID").assertExists()
        assertEquals(0, rule.onAllNodesWithText("添加").fetchSemanticsNodes().size)
    }

    @Test
    fun searchByIdFindsMeAndAddingMyselfIsRefused() {
        val me = PeopleFixtures.newUser("乙")
        PeopleFixtures.signIn(rule.activity, me)
        search(me.id.toString())
        waitForText(me.nickname)
        rule.onNodeWithText("添加").performClick()
        // The server refuses a request to oneself with status 400, which the toast shows, and
        // stores no request.
        waitForToast("请求失败(400)")
        assertTrue(TestSupport.call("GET", "https://app.example/apind/friends/list", sessionId = me.session).getJSONArray("requests").length() == 0)
    }
}
