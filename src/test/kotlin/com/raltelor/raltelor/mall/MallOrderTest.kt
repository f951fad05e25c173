/*
 * Walks through the address book, checkout, order detail and WeChat Pay's result path. It uses the
 * helpers from MallBrowseTest's file and the same manual Compose clock. Server state is set up and
 * checked through mall calls while screens are driven through Compose nodes. A screen's close is
 * detected with finishing, and its result is read from Robolectric's shadow. The last test builds
 * WXPayEntryActivity from a PayResp bundle and awaits the event that activity publishes on
 * AppPaymentHub.
 */
package com.raltelor.raltelor.mall

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import api.UserSession
import com.raltelor.raltelor.TestSupport
import com.raltelor.raltelor.payment.AppPayEvent
import com.raltelor.raltelor.payment.AppPaymentHub
import com.raltelor.raltelor.payment.WeChatAppPay
import com.raltelor.raltelor.payment.toWeChatPayParamsOrNull
import com.raltelor.raltelor.ui.mall.MallAddressesActivity
import com.raltelor.raltelor.ui.mall.MallCheckoutActivity
import com.raltelor.raltelor.ui.mall.MallOrderDetailActivity
import com.raltelor.raltelor.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Addresses, checkout with the simulated payment, order detail, WeChat Pay's entry. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MallOrderTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before
    fun useThisTestsChoreographer() = TestSupport.useThisTestsChoreographer()

    @Before fun setUp() = compose.manualClock()
    @After fun tearDown() = closeLaunched()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Returns the signed-in user's addresses in the order the server lists them.
     */
    private fun addresses(sid: String) = mall("GET", "addresses/me", sid).getJSONArray("addresses").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * A null argument leaves that field untouched. Each field is scrolled into view first because
     * the form can run below the configured screen height.
     */
    private fun fillForm(detail: String?, phone: String?) {
        detail?.let { compose.onNodeWithText("输入详细地址，例果园小区1单元101").performScrollTo().performTextInput(it) }
        phone?.let { compose.onNodeWithText("输入收货人手机号").performScrollTo().performTextInput(it) }
        compose.onNodeWithText("保存地址").performScrollTo().tap()
    }

    /** A paid order of two apples (¥25.60 + ¥3.00 delivery) for [sid]. */
    private fun paidOrder(sid: String): Long {
        // Adds two of product 1001 at ¥12.80 each, so the goods come to ¥25.60, or ¥28.60 with the
        // ¥3.00 delivery.
        mall("POST", "cart/items", sid, JSONObject().put("product_id", 1001).put("quantity", 2))
        // Checks out the cart and returns the new order's id. The order's status then depends on
        // which pay call follows, as the two tests using it show.
        return mall("POST", "orders/checkout", sid, JSONObject().put("contact_phone", "13900001111").put("address_text", "幸福路9号"))
            .getJSONObject("order").getLong("id")
    }

    @Test
    fun addTwoAddressesSetTheSecondDefaultDeleteOneAndPick() {
        val sid = signInNewUser()
        // With this location set, the form shows 浦东新区. full_address is built from the location and
        // the detail, giving for example 上海市上海市浦东新区幸福路1号.
        UserSession.setLocationHierarchy(app, "上海市", "上海市", "浦东新区", null)
        val sc = launch(MallAddressesActivity::class.java)
        compose.waitText("新增地址")
        compose.onNodeWithText("浦东新区").assertExists()
        fillForm("幸福路1号", "13911110001")
        compose.until("first address") { addresses(sid).size == 1 }
        // After a save the form is shown again, ready for the second address.
        compose.waitText("输入详细地址，例果园小区1单元101")
        fillForm("幸福路2号", "13911110002")
        compose.until("second address") { addresses(sid).size == 2 }
        // The first address saved becomes the default.
        assertEquals("上海市上海市浦东新区幸福路1号", addresses(sid).single { it.getInt("is_default") == 1 }.getString("full_address"))

        compose.waitText("设为默认")
        compose.onNodeWithText("设为默认").tap()
        // Once the second address is the default, the server lists it first.
        compose.until("second default") { addresses(sid).first().let { it.getString("detail_address") == "幸福路2号" && it.getInt("is_default") == 1 } }

        compose.waitText("上海市上海市浦东新区幸福路1号")
        compose.onNode(hasText("删除") and hasAnyAncestor(hasText("上海市上海市浦东新区幸福路1号"))).tap()
        // Matches the dialog's own 删除 button, which is told apart from the row's button with the
        // same text.
        val confirm = hasText("删除") and hasAnyAncestor(isDialog())
        compose.until("dialog") { compose.onAllNodes(confirm).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(confirm).tap()
        compose.until("one left") { addresses(sid).size == 1 }

        compose.onNodeWithText("上海市上海市浦东新区幸福路2号").tap()
        // Tapping an address picks it and closes the screen.
        compose.until("picked and back") { sc.finishing() }
    }

    @Test
    fun formWithoutPhoneOrDetailDoesNotSave() {
        val sid = signInNewUser()
        launch(MallAddressesActivity::class.java)
        compose.waitText("新增地址")
        // Only the detail is filled, so saving must stop with an error and nothing may reach the
        // server.
        fillForm("幸福路3号", null)
        compose.waitText("请填写手机号和详细地址")
        assertEquals(0, addresses(sid).size)
    }

    @Test
    fun checkoutWithTheDefaultAddressMakesAPaidOrderAndEmptiesTheCart() {
        val sid = signInNewUser()
        // The address is created on the server, so checkout finds it without going through the
        // address screen.
        mall("POST", "addresses", sid, JSONObject().put("contact_phone", "13900002222").put("detail_address", "幸福路8号"))
        // Two apples cost ¥25.60, which is above the ¥20 minimum that the next test runs into.
        mall("POST", "cart/items", sid, JSONObject().put("product_id", 1001).put("quantity", 2))
        val sc = launch(MallCheckoutActivity::class.java, "merchant_id" to 101L)
        compose.waitText("幸福路8号")
        compose.onNodeWithText("提交订单").tap()
        // Checkout pays, then finishes with RESULT_OK and puts the order id into the result
        // intent, which is read below.
        compose.until("paid") { sc.finishing() }
        var orderId = 0L
        sc.onActivity {
            assertEquals(Activity.RESULT_OK, shadowOf(it).resultCode)
            orderId = shadowOf(it).resultIntent.getLongExtra("order_id", 0)
        }
        assertEquals("订单 #$orderId 已支付（模拟）", ShadowToast.getTextOfLatestToast())
        assertEquals("paid", mall("GET", "orders/$orderId", sid).getJSONObject("order").getString("status"))
        assertEquals(0, mall("GET", "cart/me", sid).getJSONArray("items").length())
    }

    @Test
    fun checkoutRefusesAnEmptyCartAndACartBelowTheMinimum() {
        val sid = signInNewUser()
        // use closes this first checkout before the second one is opened.
        launch(MallCheckoutActivity::class.java, "merchant_id" to 101L).use {
            compose.waitText("鲜果时光")
            compose.onNodeWithText("提交订单").tap()
            compose.waitText("购物车为空")
        }
        mall("POST", "cart/items", sid, JSONObject().put("product_id", 1001).put("quantity", 1)) // ¥12.80 < ¥20
        launch(MallCheckoutActivity::class.java, "merchant_id" to 101L)
        compose.waitText("红富士苹果")
        compose.onNodeWithText("提交订单").tap()
        compose.waitText("未满起送价")
        // Neither refusal may create an order.
        assertEquals(0, mall("GET", "orders/me", sid).getJSONArray("orders").length())
    }

    @Test
    fun orderDetailShowsStatusItemsAndTotals() {
        val sid = signInNewUser()
        val id = paidOrder(sid)
        // The mock payment marks the order paid, which the detail screen shows as 已支付.
        mall("POST", "orders/$id/pay", sid, JSONObject().put("payment_method", "mock"))
        launch(MallOrderDetailActivity::class.java, "order_id" to id)
        compose.waitText("已支付")
        compose.onNodeWithText("红富士苹果").assertExists()
        compose.onNodeWithText("下单时间：", substring = true).assertExists()
        assertEquals(2, compose.onAllNodesWithText("¥25.60").fetchSemanticsNodes().size) // the line and 商品费
        compose.onNodeWithText("¥3.00").assertExists()
        // The total is ¥25.60 + ¥3.00 = ¥28.60.
        compose.onNodeWithText("¥28.60").assertExists()
    }

    @Test
    fun unpaidOrderOffersItsMerchantAndUnknownOrderShowsTheError() {
        val sid = signInNewUser()
        val id = paidOrder(sid)
        // Paying with wechat leaves the order pending_payment, so the detail screen offers a way
        // back to its merchant.
        assertEquals("pending_payment", mall("POST", "orders/$id/pay", sid, JSONObject().put("payment_method", "wechat"))
            .getJSONObject("order").getString("status"))
        launch(MallOrderDetailActivity::class.java, "order_id" to id).use { sc ->
            compose.waitText("查看该商家")
            compose.onNodeWithText("查看该商家").tap()
            val next = sc.nextStarted()
            assertEquals(MallCheckoutActivity::class.java.name, next.component?.className)
            assertEquals(101L, next.getLongExtra("merchant_id", 0))
        }
        // An id that matches no order must show the load error instead of a detail.
        launch(MallOrderDetailActivity::class.java, "order_id" to 987654321L)
        compose.waitText("订单详情加载失败")
    }

    @Test
    fun weChatPayEntryPassesTheResultToAppPaymentHub() = runBlocking {
        // The parser reads these keys and sets the fixed packageValue Sign=WXPay. For JSON with
        // only appid and prepayid it gives null, as the next line checks.
        val params = JSONObject("""{"appId":"wxa","partnerid":"p1","prepayId":"wx1","noncestr":"n","timestamp":"1","sign":"s"}""").toWeChatPayParamsOrNull()!!
        assertEquals("Sign=WXPay", params.packageValue)
        assertNull(JSONObject("""{"appid":"wxa","prepayid":"wx1"}""").toWeChatPayParamsOrNull())
        assertFalse(WeChatAppPay.pay(Robolectric.buildActivity(Activity::class.java).create().get(), params)) // WeChat not installed

        // Started undispatched, the collector subscribes to AppPaymentHub.events before the entry
        // activity runs, so it is listening when the event is sent. The timeout fails the test
        // after five seconds instead of letting it hang.
        val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { AppPaymentHub.events.first() } }
        val content = "weixin://sendresp"
        val pkg = "com.tencent.mm"
        // Serialises a PayResp with errCode -2 and its message into the extras the entry activity
        // reads back.
        val extras = Bundle().also { PayResp().apply { errCode = -2; errStr = "用户取消" }.toBundle(it) }
        val intent = Intent(app, WXPayEntryActivity::class.java).putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 0x28000000)
            .putExtra("_mmessage_appPackage", pkg)
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 0x28000000, pkg))
        // create() alone is enough here, because the event is already published and the entry
        // finishing once it returns.
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).create().get()
        assertEquals(AppPayEvent.WeChat(-2, "用户取消"), event.await())
        assertEquals(true, entry.isFinishing)
    }
}
