/*
 * Tests the logged-in Mine tab end to end. Most tests register a fresh account over the HTTP
 * endpoints through TestSupport.call, give it posts, votes or mall orders, then open MainActivity
 * on the mine tab and read the screen. Compose rows are found and counted by their text through an
 * empty Compose rule, while the progress, user id, coin and nickname views are read with
 * findViewById. Because each account is new, the contents of each list are known exactly, and
 * server-side effects such as a post's score or the posts left are checked by calling the same
 * endpoints again.
 */
package com.raltelor.raltelor.ui

import android.content.Intent
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.raltelor.raltelor.R
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.TestSupport.call
import com.raltelor.raltelor.ui.mall.MallOrderDetailActivity
import api.UserSession
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlin.math.abs
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Mine tab of MainActivity when logged in (InfoFragment): my posts, likes and orders. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class MineTabTest {
    /**
     * An empty rule does not launch anything; it finds nodes in whatever Compose content the
     * started activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun useThisTestsChoreographer() = TestSupport.useThisTestsChoreographer()
    private val app = RuntimeEnvironment.getApplication()

    /** Registers a new phone and signs it in; returns the login answer (user_id, session_id). */
    private fun newUser(): JSONObject {
        // 139 followed by a number from 10,000,000 to 99,999,998 gives an 11-digit phone that is
        // almost surely new, so the account starts with no posts, likes or orders.
        val phone = "139" + (10_000_000 + (Math.random() * 89_999_999).toInt())
        // The register code is read back from the latest-code endpoint, so registration needs no
        // real SMS.
        call("POST", "https://sms-api.example/api/send_sms_code", JSONObject().put("phone", phone).put("scene", "register").put("client_fingerprint", "t"))
        val code = call("GET", "https://sms-api.example/api/sms_codes/latest?phone=$phone").getString("code")
        // Registers with pass1234; signIn then logs that phone in and saves the session in the
        // app.
        call("POST", "https://api.example/api/auth/register", JSONObject().put("phone", phone).put("code", code).put("password", "pass1234"))
        return TestSupport.signIn(app, phone)
    }

    /**
     * The title and media_links are empty, so a post is told apart on screen only by its content.
     */
    private fun post(user: JSONObject, content: String): Int =
        call("POST", "https://forum.example/add_post", JSONObject().put("user_id", user.getString("user_id")).put("title", "")
            .put("content", content).put("media_links", JSONArray()), user.getString("session_id")).getInt("post_id")

    /** One order of 矿泉水 ×qty at 便利小超 for the user; returns its id. */
    private fun order(user: JSONObject, qty: Int): Long {
        val sid = user.getString("session_id")
        // Puts qty units of product 2001 in the cart and checks it out; each call makes its own
        // order, so two calls give two cards.
        call("POST", "https://mall.example/apind/mall/cart/items", JSONObject().put("product_id", 2001).put("quantity", qty), sid)
        return call("POST", "https://mall.example/apind/mall/orders/checkout",
            JSONObject().put("contact_phone", "13900000000").put("address_text", "1号楼"), sid).getJSONObject("order").getLong("id")
    }

    private fun openMine(): MainActivity =
        TestSupport.start(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("open_tab", "mine"))

    @After
    fun endStartedActivities() = TestSupport.destroyStarted()

    /**
     * onAllNodesWithText matches the whole text by default and returns 0 when nothing matches,
     * where onNodeWithText would fail.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * The awaited text doubles as the failure message.
     */
    private fun waitFor(text: String) = TestSupport.waitUntil(message = text) { count(text) > 0 }

    @Test
    fun ordersListHideBySwipeStaysHiddenAfterReloadAndTapOpensDetail() {
        val user = newUser()
        val hidden = order(user, 1)
        val kept = order(user, 2)
        openMine()
        compose.onNodeWithText("订单").performClick()
        // The quantity-1 and quantity-2 orders are both 矿泉水, so their 共 1 件 and 共 2 件 lines tell
        // the cards apart below.
        TestSupport.waitUntil(message = "two order cards") { count("矿泉水") == 2 }

        // Swipe the card of order "hidden" left and tap the 删除 it reveals (the one beside it).
        val y = compose.onNodeWithText("共 1 件").fetchSemanticsNode().boundsInRoot.center.y
        compose.onNodeWithText("共 1 件").performTouchInput { swipeLeft() }
        val deletes = compose.onAllNodesWithText("删除")
        // Several 删除 nodes can exist, so the one whose vertical centre is closest to the swiped
        // card is taken as that card's button.
        val nearest = deletes.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index
        deletes[nearest].performClick()
        TestSupport.waitUntil(message = "card hidden") { count("矿泉水") == 1 }
        // Destroying the activity makes the next openMine load from scratch, so a hide kept only
        // in memory would show two cards again.
        TestSupport.destroyStarted()

        val again = openMine()
        compose.onNodeWithText("订单").performClick()
        waitFor("矿泉水")
        // The quantity-1 card stays hidden after the restart.
        assertEquals(0, count("共 1 件"))
        compose.onNodeWithText("共 2 件").performClick()
        val started = shadowOf(again).nextStartedActivity
        assertEquals(MallOrderDetailActivity::class.java.name, started.component?.className)
        // The kept order's id must arrive as order_id; the default 0 would mean the extra was
        // missing.
        assertEquals(kept, started.getLongExtra("order_id", 0))
        // The two ids must differ, or the order_id check could not tell which card was tapped.
        assertTrue(hidden != kept)
    }

    @Test
    fun newUserSeesHeaderAndEmptyLists() {
        val user = newUser()
        val activity = openMine()
        val progress = activity.findViewById<android.view.View>(R.id.progress)
        // progress going GONE marks the end of a load; each list switch below waits for it again
        // before reading the empty text.
        TestSupport.waitUntil(message = "posts loaded") { progress.visibility == android.view.View.GONE }
        // The user id view must show the id from the login answer, and a new account's balance is
        // 0.
        assertEquals("用户ID：" + user.getString("user_id"), activity.findViewById<TextView>(R.id.tvUserid).text.toString())
        assertEquals("随搜点余额：0", activity.findViewById<TextView>(R.id.tvCoin).text.toString())
        assertEquals(1, count("暂无帖子"))
        compose.onNodeWithText("赞过").performClick()
        TestSupport.waitUntil(message = "likes loaded") { progress.visibility == android.view.View.GONE }
        assertEquals(1, count("暂无点赞帖子"))
        compose.onNodeWithText("订单").performClick()
        TestSupport.waitUntil(message = "orders loaded") { progress.visibility == android.view.View.GONE }
        assertEquals(1, count("暂无订单"))
    }

    @Test
    fun failedLoadsShowTheirErrors() {
        // Logged in with no user id and an unknown session: the stand-in refuses all three lists.
        UserSession.saveSession(app, "", null, "no-such-session", "某人", false, false, 0, null)
        val activity = openMine()
        val nickname = activity.findViewById<TextView>(R.id.tvNickname)
        // A failed posts load writes its error into the nickname view, while the likes and orders
        // failures come as toasts; only the prefix is matched because the rest is the error's own
        // message.
        TestSupport.waitUntil(message = "posts error") { nickname.text.startsWith("加载帖子失败: ") }
        compose.onNodeWithText("赞过").performClick()
        TestSupport.waitUntil(message = "likes error") { ShadowToast.getTextOfLatestToast()?.startsWith("加载赞过失败: ") == true }
        compose.onNodeWithText("订单").performClick()
        TestSupport.waitUntil(message = "orders error") { ShadowToast.getTextOfLatestToast()?.startsWith("加载订单失败: ") == true }
    }

    @Test
    fun myPostsAndLikedPostsComeFromTheServer() {
        val user = newUser()
        // A nanosecond tag keeps this test's texts apart from posts left by other tests.
        val tag = System.nanoTime()
        post(user, "只是发过 $tag")
        val liked = post(user, "也赞过 $tag")
        // Upvotes only the second post, with value 1, in the new user's name.
        call("POST", "https://forum.example/vote", JSONObject().put("user_id", user.getString("user_id"))
            .put("target_type", "post").put("target_id", liked).put("value", 1))
        openMine()
        waitFor("只是发过 $tag")
        // My posts shows both posts; the 赞过 list then shows only the voted one, so likes follow
        // the server's votes and not authorship.
        assertEquals(1, count("也赞过 $tag"))
        compose.onNodeWithText("赞过").performClick()
        waitFor("也赞过 $tag")
        assertEquals(0, count("只是发过 $tag"))
    }

    @Test
    fun upvoteFromMyPostsChangesTheScore() {
        val user = newUser()
        val content = "投票 ${System.nanoTime()}"
        val id = post(user, content)
        openMine()
        waitFor(content)
        // One post means a single Upvote node; the score is read back from post_detail_json, so
        // the check passes only once the vote reached the server.
        compose.onNodeWithContentDescription("Upvote").performClick()
        TestSupport.waitUntil(message = "score 1") {
            call("GET", "https://forum.example/post_detail_json?post_id=$id").getJSONObject("post").getInt("score") == 1
        }
    }

    @Test
    fun deleteRemovesMyPostAndARefusedDeleteBringsItBack() {
        val user = newUser()
        val tag = System.nanoTime()
        // kept is later removed on the server behind the app's back, while the other post is
        // deleted through the UI.
        val kept = post(user, "服务器已删 $tag")
        post(user, "要删的 $tag")
        openMine()
        waitFor("要删的 $tag")

        // Taps the 删除帖子 icon nearest in height to the row with this content, then confirms with
        // 删除.
        fun delete(content: String) {
            val y = compose.onNodeWithText(content).fetchSemanticsNode().boundsInRoot.center.y
            val icons = compose.onAllNodesWithContentDescription("删除帖子")
            icons[icons.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index].performClick()
            compose.onNodeWithText("删除").performClick()
        }
        delete("要删的 $tag")
        TestSupport.waitUntil(message = "deleted") { ShadowToast.getTextOfLatestToast() == "已删除帖子" }
        assertEquals(0, count("要删的 $tag"))
        // my_posts_json now lists one post, so the delete reached the server and not just the
        // screen.
        assertEquals(1, call("GET", "https://forum.example/my_posts_json?user_id=${user.getString("user_id")}").getJSONArray("posts").length())

        // Gone on the server already: the delete fails and the row comes back.
        call("POST", "https://forum.example/delete_post", JSONObject().put("user_id", user.getString("user_id")).put("post_id", kept))
        // The server no longer has this post, so the app's delete is refused.
        delete("服务器已删 $tag")
        // The refusal's toast carries the server's 404, and the row shows again exactly once.
        TestSupport.waitUntil(message = "refused") { ShadowToast.getTextOfLatestToast()?.contains("404") == true }
        assertEquals(1, count("服务器已删 $tag"))
    }
}
