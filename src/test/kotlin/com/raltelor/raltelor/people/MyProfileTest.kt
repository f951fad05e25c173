package com.raltelor.raltelor.people

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import api.UserSession
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.ui.profile.MyProfileActivity
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** My profile (MyProfileActivity): load from api.example, edit nickname, bio, gender and birthday. */
@RunWith(RobolectricTestRunner::class)
class MyProfileTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun useThisTestsChoreographer() = TestSupport.useThisTestsChoreographer()
    private val app = RuntimeEnvironment.getApplication()
    private var scenario: ActivityScenario<MyProfileActivity>? = null
    private lateinit var me: TestUser

    @After
    fun close() { scenario?.close() }

    /** A new signed-in user whose server profile holds [fields], with my profile open. */
    private fun openAs(prefix: String, fields: JSONObject = JSONObject()) {
        me = PeopleFixtures.newUser(prefix)
        if (fields.length() > 0) TestSupport.call("POST", "https://api.example/apind/gnc/update_profile", fields, me.session)
        PeopleFixtures.signIn(app, me)
        scenario = ActivityScenario.launch(MyProfileActivity::class.java)
        waitForText(me.nickname)
    }

    private fun waitForText(text: String) = TestSupport.waitUntil(message = text) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForToast(text: String) = TestSupport.waitUntil(message = "toast $text") {
        ShadowToast.getTextOfLatestToast() == text
    }

    /**
     * Waits until the app has handled the server's answer to its save. UserSession's count of unconfirmed saves is
     * process-wide: a test that ended before it fell back would keep the next tests' screens from taking the server's profile.
     */
    private fun waitForSaveDone() = TestSupport.waitUntil(message = "save answered") { !UserSession.getProfileFieldsPreferLocal() }

    private fun server(): JSONObject = PeopleFixtures.profile(me.id, me)

    private fun saveText(row: String, text: String) {
        rule.onNodeWithText(row).performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithText("保存").performClick()
    }

    @Test
    fun opensWithTheServersProfile() {
        openAs("开", JSONObject().put("bio", "爱爬山").put("gender", "女").put("birthday", "1990-02-03"))
        waitForText("爱爬山")
        rule.onNodeWithText("女").assertExists()
        rule.onNodeWithText("1990-02-03").assertExists()
        assertEquals("爱爬山", UserSession.getProfileBio())
    }

    @Test
    fun nicknameSavedOrHeldForReview() {
        openAs("名")
        val name = "新名" + me.id
        saveText("昵称", name)
        waitForToast("已保存")
        waitForText(name)
        assertEquals(name, UserSession.getNickname())
        assertEquals(name, server().getString("nicheng"))

        saveText("昵称", "管理员$name")
        waitForToast("昵称含敏感词，已提交审核")
        assertEquals(name, UserSession.getNickname())
        assertEquals(name, server().getString("nicheng"))
    }

    @Test
    fun emptyNicknameIsNotSent() {
        openAs("空")
        rule.onNodeWithText("昵称").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("  ")
        rule.onNodeWithText("保存").assertIsNotEnabled()
    }

    @Test
    fun bioAndGenderSavedAndReadBack() {
        openAs("资")
        saveText("简介", "  周末爬山  ")
        waitForToast("已保存")
        assertEquals("周末爬山", server().getString("bio"))

        rule.onNodeWithText("性别").performClick()
        rule.onNodeWithText("男").performClick()
        rule.onNodeWithText("保存").performClick()
        waitForSaveDone()
        assertEquals("男", server().getString("gender"))
        assertEquals("男", UserSession.getProfileGender())
    }

    @Test
    fun birthdayFromTheWheelSavedAsABeijingDay() {
        openAs("生", JSONObject().put("birthday", "1990-02-03"))
        waitForText("1990-02-03")
        rule.onNodeWithText("生日").performClick()
        // The year wheel, flung up to a later year.
        rule.onAllNodes(hasScrollAction())[0].performTouchInput { swipeUp() }
        // The wheel reports its new centre item 20 ms after it stops (the test clock's time).
        rule.mainClock.advanceTimeBy(100)
        rule.waitForIdle()
        rule.onAllNodesWithText("保存")[0].performClick()
        waitForSaveDone()
        val saved = LocalDate.parse(server().getString("birthday"))
        assertNotEquals(LocalDate.of(1990, 2, 3), saved)
        assertEquals(2 to 3, saved.monthValue to saved.dayOfMonth)
        assertEquals(saved.toString(), UserSession.getProfileBirthday())
        assertTrue(!saved.isAfter(LocalDate.now(ZoneId.of("Asia/Shanghai"))))
    }

    @Test
    fun refusedSaveRollsBackAndAlerts() {
        openAs("拒", JSONObject().put("bio", "旧简介"))
        waitForText("旧简介")
        UserSession.setSessionId("expired")
        saveText("简介", "新简介")
        waitForText("HTTP 401")
        rule.onNodeWithText("提示").assertExists()
        rule.onNodeWithText("确定").performClick()
        assertEquals("旧简介", UserSession.getProfileBio())
        assertNotEquals("新简介", server().getString("bio"))
    }
}
