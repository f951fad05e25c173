package com.raltelor.raltelor.people

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.raltelor.raltelor.ChatActivity
import com.raltelor.raltelor.R
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.ui.ContactsActivity
import com.raltelor.raltelor.ui.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Contacts (ContactsActivity): friends and incoming requests from app.example, accept, open a chat. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun useThisTestsChoreographer() = TestSupport.useThisTestsChoreographer()
    private val app = RuntimeEnvironment.getApplication()
    private var scenario: ActivityScenario<ContactsActivity>? = null

    @After
    fun close() { scenario?.close() }

    private fun waitForText(text: String) = TestSupport.waitUntil(message = text) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun acceptedRequestMakesBothFriendsAndARowOpensTheChat() {
        val asker = PeopleFixtures.newUser("申请")
        val me = PeopleFixtures.newUser("通讯")
        TestSupport.call("POST", "https://server.example/apind/friends/request", JSONObject().put("user_id", me.id), asker.session)
        PeopleFixtures.signIn(app, me)
        scenario = ActivityScenario.launch(ContactsActivity::class.java)
        waitForText("好友申请")

        rule.onNodeWithText("接受").performClick()
        waitForText("我的好友")
        rule.onNodeWithText("接受").assertDoesNotExist()
        val theirs = TestSupport.call("GET", "https://app.example/apind/friends/list", sessionId = asker.session).getJSONArray("friends")
        assertEquals(me.id, theirs.getJSONObject(0).getInt("user_id"))

        rule.onNodeWithText(asker.nickname).performClick()
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals(asker.id, chat.getIntExtra("otherId", 0))
        assertEquals(asker.nickname, chat.getStringExtra("nickname"))
    }

    @Test
    fun messagesItemReturnsToTheMessagesTab() {
        PeopleFixtures.signIn(app, PeopleFixtures.newUser("回"))
        app.getSharedPreferences("privacy_pref", Context.MODE_PRIVATE).edit().putBoolean("privacyAccepted", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val nav = main.get().findViewById<BottomNavigationView>(R.id.bottomNav)
        nav.selectedItemId = R.id.tab_messages
        rule.onNodeWithContentDescription("更多操作").performClick()
        rule.onNodeWithText("通讯录").performClick()
        scenario = ActivityScenario.launch(shadowOf(app).nextStartedActivity)
        waitForText("暂无好友与申请")

        rule.onNode(hasText("消息") and hasClickAction()).performClick()
        main.newIntent(shadowOf(app).nextStartedActivity)
        assertEquals(R.id.tab_messages, nav.selectedItemId)
        assertTrue(main.get().supportFragmentManager.findFragmentByTag("messages")!!.isVisible)
        main.pause().stop().destroy()
    }

    @Test
    fun noFriendsShowsPlaceholderAndMeOpensTheMineTab() {
        PeopleFixtures.signIn(app, PeopleFixtures.newUser("孤"))
        scenario = ActivityScenario.launch(ContactsActivity::class.java)
        waitForText("暂无好友与申请")

        rule.onNodeWithText("我").performClick()
        val mine = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, mine.component?.className)
        assertEquals("mine", mine.getStringExtra("open_tab"))
    }
}
