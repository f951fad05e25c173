/*
 * Exercises the mall's merchant list, store and product detail screens and their pure helpers
 * against the mall server. It also defines file-level helpers that MallOrderTest in the same
 * package uses. Tests sign in a fresh user wherever cart or addresses matter, open screens through
 * launch and read results from Compose nodes or from server calls such as cartQty. launch records
 * each scenario so that closeLaunched can close it after the test. The Compose clock is manual, so
 * every wait goes through until, which advances one frame per poll before checking its condition.
 */
package com.raltelor.raltelor.mall

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import api.MallAddress
import api.MallCategory
import api.MallProduct
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.ui.mall.MallAddressesActivity
import com.raltelor.raltelor.ui.mall.MallCheckoutActivity
import com.raltelor.raltelor.ui.mall.MallMerchantListActivity
import com.raltelor.raltelor.ui.mall.MallProductDetailActivity
import com.raltelor.raltelor.ui.mall.MallProductDetailViewModel
import com.raltelor.raltelor.ui.mall.MallProductDetailViewModelFactory
import com.raltelor.raltelor.ui.mall.MallStoreActivity
import com.raltelor.raltelor.ui.mall.buildCatalog
import com.raltelor.raltelor.ui.mall.categoryLabel
import com.raltelor.raltelor.ui.mall.compactDoorplate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.random.Random

/** Registers and signs in a new user (so carts and addresses start empty); answers the session id. */
internal fun signInNewUser(): String {
    // Builds an 11-digit number from "139" and a random eight-digit part, for example 13912345678.
    val phone = "139" + Random.nextInt(10_000_000, 99_999_999)
    // Registering needs an SMS code, so one is requested and then read back from the SMS service's
    // latest-code endpoint.
    TestSupport.call("POST", "https://sms-api.example/api/send_sms_code", JSONObject().put("phone", phone).put("scene", "register"))
    val code = TestSupport.call("GET", "https://sms-api.example/api/sms_codes/latest?phone=$phone").getString("code")
    TestSupport.call("POST", "https://api.example/api/auth/register", JSONObject().put("phone", phone).put("code", code).put("password", "pass1234"))
    return TestSupport.signIn(RuntimeEnvironment.getApplication(), phone).getString("session_id")
}

/** A call to the mall stand-in as the signed-in user. */
internal fun mall(method: String, path: String, sid: String, body: JSONObject? = null) =
    TestSupport.call(method, "https://mall.example/apind/mall/$path", body, sid)

/**
 * Returns the quantity of productId in the server cart, or 0 when the product has no line there.
 */
internal fun cartQty(sid: String, productId: Long): Int {
    val items = mall("GET", "cart/me", sid).getJSONArray("items")
    return (0 until items.length()).map { items.getJSONObject(it) }.firstOrNull { it.getLong("product_id") == productId }?.getInt("quantity") ?: 0
}

/** The intent the screen started last (Robolectric records it instead of opening it). */
internal fun ActivityScenario<*>.nextStarted(): Intent {
    var next: Intent? = null
    onActivity { next = shadowOf(it).nextStartedActivity }
    // Throws when the screen recorded no start, which fails the test at this point.
    return next!!
}

/** True once the activity has finished (or is gone). */
internal fun <A : Activity> ActivityScenario<A>.finishing(): Boolean =
    runCatching { var f = false; onActivity { f = it.isFinishing }; f }.getOrDefault(true)

/**
 * Holds every scenario started through launch, from any test class that calls it, until
 * closeLaunched empties the list.
 */
private val launched = mutableListOf<ActivityScenario<*>>()

/**
 * Every extra is a Long, so the screens under test must read them with getLongExtra. For example,
 * "merchant_id" to 101L arrives as getLongExtra("merchant_id", 0) == 101.
 */
internal fun <A : Activity> launch(cls: Class<A>, vararg extras: Pair<String, Long>): ActivityScenario<A> =
    ActivityScenario.launch<A>(Intent(RuntimeEnvironment.getApplication(), cls).apply { extras.forEach { (k, v) -> putExtra(k, v) } })
        .also { launched += it }

/** Closes what [launch] opened, so no screen of one test is still composing in the next. */
internal fun closeLaunched() {
    // Each close is wrapped so that one failing close still lets the others run and the list be
    // cleared.
    launched.forEach { runCatching { it.close() } }
    launched.clear()
}

/** Waits while stepping Compose frame by frame (the rules run with a manual clock: see [manualClock]). */
internal fun ComposeTestRule.until(message: String = "condition", condition: () -> Boolean) =
    TestSupport.waitUntil(message = message) { mainClock.advanceTimeByFrame(); condition() }

/**
 * Waits until some node has exactly this text, or contains it when substring is true. The text
 * also serves as the timeout message.
 */
internal fun ComposeTestRule.waitText(text: String, substring: Boolean = false) =
    until(text) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** A click through the node's semantics action (pointer input would need frames between down and up). */
internal fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

/** Frames advance only in [until]; with auto-advance, waiting for idle spun for a minute under Robolectric. */
internal fun ComposeTestRule.manualClock() { mainClock.autoAdvance = false }

/** Merchants of a community, the store's catalogue and cart, product detail. */
@RunWith(RobolectricTestRunner::class)
class MallBrowseTest {
    /**
     * Screens come from launch, not from this rule, and are closed by closeLaunched.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun useThisTestsChoreographer() = TestSupport.useThisTestsChoreographer()

    /**
     * Turns auto-advance off for every test in this class, so frames move only inside until.
     */
    @Before fun setUp() = compose.manualClock()
    @After fun tearDown() = closeLaunched()

    /**
     * Matches a node with the given text that sits inside a node showing the product. This picks
     * the button in that product's row rather than the same button in another row.
     */
    private fun rowButton(text: String, product: String) = compose.onNode(hasText(text) and hasAnyAncestor(hasText(product)))

    @Test
    fun merchantListShowsOpenMerchantsAndOpensTheStore() {
        val sc = launch(MallMerchantListActivity::class.java, "community_id" to 1L)
        // Waits on one merchant name, because the list loads from the server before anything can
        // be checked.
        compose.waitText("便利小超")
        compose.onNodeWithText("鲜果时光").assertIsDisplayed().tap()
        // "夜宵烧烤" must not be listed at all for community 1.
        assertEquals(0, compose.onAllNodesWithText("夜宵烧烤").fetchSemanticsNodes().size)
        val next = sc.nextStarted()
        assertEquals(MallStoreActivity::class.java.name, next.component?.className)
        assertEquals(101L, next.getLongExtra("merchant_id", 0))
    }

    @Test
    fun storeGroupsProductsByCategoryWithUncategorisedLast() {
        signInNewUser()
        val sc = launch(MallStoreActivity::class.java, "merchant_id" to 101L)
        compose.waitText("未分类")
        // Reads each section header's top edge. The list must already be in ascending order,
        // meaning 饮料 sits above 水果 and 水果 above 未分类.
        val tops = listOf("饮料", "水果", "未分类").map { compose.onNodeWithText(it).getUnclippedBoundsInRoot().top }
        assertEquals(tops.sorted(), tops)
        compose.onNodeWithText("水果").tap()
        // Choosing 水果 filters the list, so 鲜榨橙汁, which was shown before, drops out.
        compose.until("鲜榨橙汁 gone") { compose.onAllNodesWithText("鲜榨橙汁").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("红富士苹果").tap()
        val detail = sc.nextStarted()
        assertEquals(MallProductDetailActivity::class.java.name, detail.component?.className)
        assertEquals(1001L, detail.getLongExtra("product_id", 0))
        compose.onNodeWithText("地址").tap()
        assertEquals(MallAddressesActivity::class.java.name, sc.nextStarted().component?.className)
    }

    @Test
    fun addPlusMinusAndClearChangeTheCart() {
        val sid = signInNewUser()
        val sc = launch(MallStoreActivity::class.java, "merchant_id" to 101L)
        compose.waitText("红富士苹果")
        // Taps the row's button, then waits until both the server cart and that product's row show
        // the new quantity.
        fun step(button: String, qty: Int) {
            rowButton(button, "红富士苹果").tap()
            compose.until("qty $qty") {
                cartQty(sid, 1001) == qty && compose.onAllNodes(hasText("红富士苹果") and hasText("$qty")).fetchSemanticsNodes().isNotEmpty()
            }
        }
        step("+", 1)
        step("+", 2)
        // The minus label is the Unicode minus sign "−", not the ASCII hyphen, so a hyphen here
        // would match no node.
        step("−", 1)
        compose.onNodeWithText("结算").tap()
        assertEquals(MallCheckoutActivity::class.java.name, sc.nextStarted().component?.className)
        // 购物车 opens the panel whose 清空购物车 action must empty the server cart.
        compose.onNodeWithText("购物车").tap()
        compose.waitText("清空购物车")
        compose.onNodeWithText("清空购物车").tap()
        compose.until("cart cleared") { mall("GET", "cart/me", sid).getJSONArray("items").length() == 0 }
    }

    @Test
    fun plusStopsAtStock() {
        val sid = signInNewUser()
        // Fills the cart up to the stock before launch, so the + button should start disabled.
        mall("POST", "cart/items", sid, JSONObject().put("product_id", 1002).put("quantity", 2)) // 香蕉, stock 2
        launch(MallStoreActivity::class.java, "merchant_id" to 101L, "product_id" to 1002L)
        // Waits for the 香蕉 row to show quantity 2 before checking the button.
        compose.until { compose.onAllNodes(hasText("香蕉") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        rowButton("+", "香蕉").assertIsNotEnabled()
    }

    @Test
    fun openingWithAProductScrollsToAndHighlightsItAndSoldOutShows() {
        signInNewUser()
        launch(MallStoreActivity::class.java, "merchant_id" to 101L, "product_id" to 1004L)
        compose.waitText("猫山王榴莲")
        // The product_id extra selects that row. The row must be selected, visible on screen (so
        // scrolled to) and marked 已售罄.
        compose.onNode(hasText("猫山王榴莲") and isSelected()).assertIsDisplayed().assert(hasText("已售罄"))
    }

    @Test
    fun productDetailShowsGalleryCouponsAndAddsToCart() {
        val sid = signInNewUser()
        val sc = launch(MallProductDetailActivity::class.java, "merchant_id" to 101L, "product_id" to 1001L)
        compose.waitText("满30减5")
        listOf("新人立减2", "店铺券3元", "当季", "产地 烟台", "保质期 7天").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("预计 30分钟 送达", substring = true).assertExists()
        sc.onActivity {
            // ViewModelProvider on the activity returns the instance already stored for this
            // class. The factory's arguments matter only if no instance exists yet.
            val vm = ViewModelProvider(it, MallProductDetailViewModelFactory(101, 1001))[MallProductDetailViewModel::class.java]
            assertEquals(3, vm.state.value.galleryUrls.size)
        }
        compose.onNodeWithText("加入购物车").tap()
        // After the first add, the detail shows an "已选 1" line. The + tapped next must raise the
        // server cart to two.
        compose.waitText("已选 1", substring = true)
        compose.onNodeWithText("+").tap()
        compose.until("two in cart") { cartQty(sid, 1001) == 2 }
    }

    @Test
    fun buildCatalogOrdersBySortOrderThenIdWithOtherLast() {
        fun p(id: Long, cat: Double?) = MallProduct(id = id, categoryId = cat)
        val cats = listOf(MallCategory(1, name = "水果", sortOrder = 2), MallCategory(2, name = "饮料", sortOrder = 1), MallCategory(5, sortOrder = 2))
        // A trace of the asserts. Category ids become whole numbers (5.9 gives "5", 1.0 gives "1",
        // 2.0 gives "2"). Known categories go by sortOrder then id: 2 (order 1), then 1 and 5
        // (both order 2). The unknown id 9 follows them, and products with null or 0.5 land in
        // "other".
        val (keys, groups) = buildCatalog(listOf(p(1, 5.9), p(2, null), p(3, 1.0), p(4, 0.5), p(5, 2.0), p(6, 9.0)), cats)
        assertEquals(listOf("2", "1", "5", "9", "other"), keys)
        assertEquals(listOf(2L, 4L), groups["other"]!!.map { it.id })
        assertEquals("未分类", categoryLabel("other", cats))
        // An id with no category gets the generated label 分类9, and "other" gets 未分类.
        assertEquals("分类9", categoryLabel("9", cats))
    }

    @Test
    fun compactDoorplateTruncatesAfterSevenCharacters() {
        // "12345678" has eight characters, so its first seven plus "..." remain. " 1234567 " trims
        // to seven and is kept whole. A blank detail falls back to fullAddress, whose ten
        // characters are cut to seven. With neither address, the result is null.
        assertEquals("1234567...", compactDoorplate(MallAddress(detailAddress = "12345678")))
        assertEquals("1234567", compactDoorplate(MallAddress(detailAddress = " 1234567 ")))
        assertEquals("上海市浦东新区...", compactDoorplate(MallAddress(detailAddress = " ", fullAddress = "上海市浦东新区幸福路")))
        assertNull(compactDoorplate(MallAddress()))
    }

    @Test
    fun storeWithoutMerchantIdFinishes() {
        // Only create() runs. The missing merchant_id must already be caught there, finishing the
        // screen and showing the toast.
        val activity = Robolectric.buildActivity(MallStoreActivity::class.java, Intent()).create().get()
        assertTrue(activity.isFinishing)
        assertEquals("无效的店铺 ID", ShadowToast.getTextOfLatestToast())
    }
}
