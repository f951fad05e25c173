// Part of the stand-in server for the app's hosts (mall.example), used for local runs and tests only.
package stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/*
 * The mall (api/MallService.kt). Host mall.example, paths under /apind/mall/. Answers are JSON;
 * refusals carry {"success":false,"message":…} with a 4xx status; a missing or unknown
 * x-session-id on the cart/address/order paths is 401.
 *
 *   GET    browse/communities/{id}/merchants  -> {success, count, merchants:[open merchants]}; 404 unknown community
 *   GET    browse/merchants/{id}              -> {success, merchant}
 *   GET    browse/merchants/{id}/products?limit=&offset= -> {success, count, products}
 *   GET    browse/merchants/{id}/products/{pid} -> {success, product}  (404 when pid is not that merchant's)
 *   GET    categories                         -> {success, categories:[{id, parent_id, name, sort_order}]}
 *   GET    cart/me                            -> {success, items:[cart line]}
 *   POST   cart/items {product_id, quantity}  -> adds to the line; 400 sold out / over stock
 *   PATCH  cart/items/{pid} {quantity ≥ 1}    -> sets the line; 400 over stock
 *   DELETE cart/items/{pid}, DELETE cart/me   -> removes the line / empties the cart
 *   GET    addresses/me                       -> {success, addresses} (default first, then newest; is_default 0/1)
 *   POST   addresses {contact_phone, detail_address, contact_name?, province?, city?, district?, tag?, is_default}
 *          -> {success, message, address}; the first address, or is_default true, becomes the one default
 *   PATCH  addresses/{id} {is_default:true}   -> {success, message, address}
 *   DELETE addresses/{id}                     -> {success, message}; deleting the default makes the newest one default
 *   POST   orders/checkout {address_id} | {contact_phone, address_text}
 *          -> {success, message, order:{id, status:"pending_payment", total_amount}}; the whole cart (one
 *             merchant, not empty, at least min_order_amount) becomes the order, stock goes down, the cart empties
 *   POST   orders/{id}/pay {payment_method}   -> "mock" (the app's simulated payment): {success:true, order:{id, status:"paid"}};
 *          any other method: 400 {success:false, order:{id, status:"pending_payment"}} and the order stays unpaid
 *   GET    orders/me?limit=30                 -> {success, orders} newest first
 *   GET    orders/{id}                        -> {success, order, items}
 *   GET    /static/mall/{name}.png            -> a small generated picture (product and merchant images)
 *
 * Made at start-up: communities 1 阳光花园 (merchants 101 鲜果时光 open, min 20; 102 便利小超 open, min 0;
 * 103 夜宵烧烤 closed), 2 果园小区 (104 面包工坊 open), 3 新建小区 (no merchants); categories 1 水果,
 * 2 饮料, 3 零食 (sort 2, 1, 3); products of 101: 1001 红富士苹果 (full detail, gallery, coupons, tags,
 * specs), 1002 香蕉 (stock 2), 1003 鲜榨橙汁, 1004 猫山王榴莲 (stock 0), 1005 手工饼干 (no category);
 * of 102: 2001 矿泉水, 2002 薯片; of 104: 4001 全麦面包.
 */
object Mall : Module {
    const val HOST = "mall.example"
    private const val P = "/apind/mall/"
    private const val IMG = "https://mall.example/static/mall/"

    class Merchant(
        val id: Long, val communityId: Long, val name: String, val open: Boolean, val minOrder: Double,
        val deliveryFee: Double, val avgMinutes: Int, val notice: String, val address: String,
    )

    class Product(
        val id: Long, val merchantId: Long, val categoryId: Int?, val name: String, val subtitle: String,
        val price: Double, val originalPrice: Double?, val unit: String, var stock: Int,
        val image: String, val gallery: List<String> = emptyList(), val tags: String = "",
        val discountInfo: String = "", val specSummary: String = "", val description: String = "",
        val monthlySales: Int = 0,
    )

    class Address(
        val id: Long, val userId: Int, val phone: String, val name: String?, val province: String?,
        val city: String?, val district: String?, val detail: String, val tag: String?, var isDefault: Boolean,
    )

    class OrderLine(val id: Long, val productId: Long, val name: String, val unitPrice: Double, val qty: Int, val unit: String)

    class Order(
        val id: Long, val userId: Int, val merchant: Merchant, val lines: List<OrderLine>, val phone: String,
        val addressText: String, val createdAt: String, var status: String = "pending_payment", var paidAt: String? = null,
    )

    private val communities = mapOf(1L to "阳光花园", 2L to "果园小区", 3L to "新建小区")
    private val categories = listOf(Triple(1, "水果", 2), Triple(2, "饮料", 1), Triple(3, "零食", 3))
    private val merchants = listOf(
        Merchant(101, 1, "鲜果时光", true, 20.0, 3.0, 30, "每日新鲜到货", "阳光花园 3 号楼底商"),
        Merchant(102, 1, "便利小超", true, 0.0, 0.0, 15, "24 小时营业", "阳光花园 北门"),
        Merchant(103, 1, "夜宵烧烤", false, 30.0, 5.0, 45, "今日休息", "阳光花园 南门"),
        Merchant(104, 2, "面包工坊", true, 10.0, 2.0, 25, "新鲜出炉", "果园小区 1 号楼"),
    ).associateBy { it.id }
    private val products = listOf(
        Product(1001, 101, 1, "红富士苹果", "脆甜多汁", 12.8, 15.8, "斤", 50, IMG + "apple.png",
            gallery = listOf(IMG + "apple-2.png", IMG + "apple-3.png"), tags = "当季,产地直发",
            discountInfo = "满30减5；新人立减2|店铺券3元", specSummary = "产地 烟台|规格 500g|保质期 7天",
            description = "烟台红富士，果径 80mm 以上。", monthlySales = 320),
        Product(1002, 101, 1, "香蕉", "", 6.5, null, "把", 2, IMG + "banana.png"),
        Product(1003, 101, 2, "鲜榨橙汁", "", 9.9, 12.0, "瓶", 20, IMG + "juice.png"),
        Product(1004, 101, 1, "猫山王榴莲", "限量", 88.0, null, "个", 0, IMG + "durian.png"),
        Product(1005, 101, null, "手工饼干", "", 15.0, null, "盒", 10, IMG + "cookie.png"),
        Product(2001, 102, 2, "矿泉水", "", 2.0, null, "瓶", 100, IMG + "water.png"),
        Product(2002, 102, 3, "薯片", "", 7.5, 8.0, "袋", 40, IMG + "chips.png"),
        Product(4001, 104, null, "全麦面包", "", 12.0, null, "个", 30, IMG + "bread.png"),
    ).associateBy { it.id }

    private val carts = HashMap<Int, LinkedHashMap<Long, Int>>()   // user id -> product id -> quantity
    private val cartLineIds = HashMap<Pair<Int, Long>, Long>()
    private val addresses = ArrayList<Address>()
    private val orders = ArrayList<Order>()
    private var nextId = 1L

    private fun pathId(s: String) = s.toLongOrNull()

    override fun handle(r: Req): MockResponse? {
        if (r.host != HOST) return null
        if (r.method == "GET" && r.path.startsWith("/static/mall/")) return picture(r.path)
        if (!r.path.startsWith(P)) return null
        val parts = r.path.removePrefix(P).split('/')
        return Store.locked {
            when {
                parts[0] == "browse" -> browse(r, parts)
                r.method == "GET" && parts == listOf("categories") -> json(200, mapOf("success" to true,
                    "categories" to categories.map { (id, name, sort) -> mapOf("id" to id, "parent_id" to 0, "name" to name, "sort_order" to sort) }))
                parts[0] in setOf("cart", "addresses", "orders") -> {
                    val u = r.sessionUser() ?: return@locked notSignedIn()
                    when (parts[0]) {
                        "cart" -> cart(r, u.id, parts)
                        "addresses" -> address(r, u.id, parts)
                        else -> order(r, u.id, parts)
                    }
                }
                else -> null
            }
        }
    }

    private fun browse(r: Req, parts: List<String>): MockResponse? {
        if (r.method != "GET") return null
        return when {
            parts.size == 4 && parts[1] == "communities" && parts[3] == "merchants" -> {
                val cid = pathId(parts[2])
                if (cid == null || cid !in communities) return fail(404, "社区不存在")
                val list = merchants.values.filter { it.communityId == cid && it.open }
                json(200, mapOf("success" to true, "count" to list.size, "merchants" to list.map { browseJson(it) }))
            }
            parts.size >= 3 && parts[1] == "merchants" -> {
                val m = pathId(parts[2])?.let { merchants[it] } ?: return fail(404, "店铺不存在")
                when {
                    parts.size == 3 -> json(200, mapOf("success" to true, "merchant" to merchantJson(m)))
                    parts.size == 4 && parts[3] == "products" -> {
                        val limit = r.query["limit"]?.toIntOrNull() ?: 100
                        val offset = r.query["offset"]?.toIntOrNull() ?: 0
                        val list = products.values.filter { it.merchantId == m.id }.drop(offset).take(limit)
                        json(200, mapOf("success" to true, "count" to list.size, "products" to list.map { productJson(it) }))
                    }
                    parts.size == 5 && parts[3] == "products" -> {
                        val p = pathId(parts[4])?.let { products[it] }?.takeIf { it.merchantId == m.id }
                            ?: return fail(404, "商品不存在")
                        json(200, mapOf("success" to true, "product" to productJson(p)))
                    }
                    else -> null
                }
            }
            else -> null
        }
    }

    private fun cart(r: Req, uid: Int, parts: List<String>): MockResponse? {
        val cart = carts.getOrPut(uid) { LinkedHashMap() }
        if (parts == listOf("cart", "me")) {
            return when (r.method) {
                "GET" -> json(200, mapOf("success" to true, "items" to cart.map { (pid, q) -> cartLineJson(uid, products.getValue(pid), q) }))
                "DELETE" -> { cart.clear(); json(200, mapOf("success" to true, "message" to "已清空")) }
                else -> null
            }
        }
        if (parts.size == 2 && parts[1] == "items" && r.method == "POST") {
            val p = r.json?.optLong("product_id")?.let { products[it] } ?: return fail(404, "商品不存在")
            val add = r.json?.optInt("quantity", 1) ?: 1
            if (add < 1) return fail(400, "数量无效")
            if (p.stock <= 0) return fail(400, "已售罄")
            val q = (cart[p.id] ?: 0) + add
            if (q > p.stock) return fail(400, "库存不足")
            cart[p.id] = q
            return json(200, mapOf("success" to true, "item" to cartLineJson(uid, p, q)))
        }
        if (parts.size == 3 && parts[1] == "items") {
            val pid = pathId(parts[2]) ?: return fail(404, "商品不存在")
            val p = products[pid]
            if (pid !in cart || p == null) return fail(404, "购物车中没有该商品")
            return when (r.method) {
                "PATCH" -> {
                    val q = r.json?.optInt("quantity", 0) ?: 0
                    when {
                        q < 1 -> fail(400, "数量无效")
                        q > p.stock -> fail(400, "库存不足")
                        else -> { cart[pid] = q; json(200, mapOf("success" to true, "item" to cartLineJson(uid, p, q))) }
                    }
                }
                "DELETE" -> { cart.remove(pid); json(200, mapOf("success" to true)) }
                else -> null
            }
        }
        return null
    }

    private fun address(r: Req, uid: Int, parts: List<String>): MockResponse? {
        val mine = addresses.filter { it.userId == uid }
        if (parts == listOf("addresses", "me") && r.method == "GET") {
            val sorted = mine.sortedWith(compareByDescending<Address> { it.isDefault }.thenByDescending { it.id })
            return json(200, mapOf("success" to true, "addresses" to sorted.map { addressJson(it) }))
        }
        if (parts == listOf("addresses") && r.method == "POST") {
            val phone = r.str("contact_phone").orEmpty()
            val detail = r.str("detail_address").orEmpty()
            if (phone.isEmpty() || detail.isEmpty()) return fail(400, "请填写手机号和详细地址")
            val a = Address(nextId++, uid, phone, r.str("contact_name"), r.str("province"), r.str("city"),
                r.str("district"), detail, r.str("tag"), false)
            addresses += a
            if (mine.isEmpty() || r.json?.optBoolean("is_default") == true) makeDefault(a)
            return json(200, mapOf("success" to true, "message" to "已保存", "address" to addressJson(a)))
        }
        if (parts.size == 2) {
            val a = pathId(parts[1])?.let { id -> mine.firstOrNull { it.id == id } } ?: return fail(404, "地址不存在")
            return when (r.method) {
                "PATCH" -> {
                    if (r.json?.optBoolean("is_default") == true) makeDefault(a)
                    json(200, mapOf("success" to true, "message" to "已更新", "address" to addressJson(a)))
                }
                "DELETE" -> {
                    addresses.remove(a)
                    if (a.isDefault) addresses.filter { it.userId == uid }.maxByOrNull { it.id }?.let { makeDefault(it) }
                    json(200, mapOf("success" to true, "message" to "已删除"))
                }
                else -> null
            }
        }
        return null
    }

    private fun makeDefault(a: Address) {
        addresses.filter { it.userId == a.userId }.forEach { it.isDefault = it === a }
    }

    private fun order(r: Req, uid: Int, parts: List<String>): MockResponse? {
        if (parts == listOf("orders", "checkout") && r.method == "POST") return checkout(r, uid)
        if (parts == listOf("orders", "me") && r.method == "GET") {
            val limit = r.query["limit"]?.toIntOrNull() ?: 30
            val list = orders.filter { it.userId == uid }.sortedByDescending { it.id }.take(limit)
            return json(200, mapOf("success" to true, "orders" to list.map { orderJson(it) }))
        }
        if (parts.size < 2) return null
        val o = pathId(parts[1])?.let { id -> orders.firstOrNull { it.id == id && it.userId == uid } }
            ?: return fail(404, "订单不存在")
        return when {
            parts.size == 2 && r.method == "GET" -> json(200, mapOf("success" to true, "order" to orderJson(o),
                "items" to o.lines.map {
                    mapOf("id" to it.id, "order_id" to o.id, "product_id" to it.productId, "product_name" to it.name,
                        "unit_price" to it.unitPrice, "quantity" to it.qty, "unit" to it.unit)
                }))
            parts.size == 3 && parts[2] == "pay" && r.method == "POST" -> {
                if (o.status != "pending_payment") return fail(400, "订单当前状态不能支付")
                if (r.str("payment_method") != "mock") {
                    return json(400, mapOf("success" to false, "message" to "暂不支持该支付方式",
                        "order" to mapOf("id" to o.id, "status" to o.status)))
                }
                o.status = "paid"
                o.paidAt = now()
                json(200, mapOf("success" to true, "message" to "支付成功（模拟）", "order" to mapOf("id" to o.id, "status" to o.status)))
            }
            else -> null
        }
    }

    private fun checkout(r: Req, uid: Int): MockResponse {
        val cart = carts.getOrPut(uid) { LinkedHashMap() }
        if (cart.isEmpty()) return fail(400, "购物车为空")
        val lines = cart.map { (pid, q) -> products.getValue(pid) to q }
        val mids = lines.map { it.first.merchantId }.toSet()
        if (mids.size > 1) return fail(400, "购物车含多个店铺的商品")
        val m = merchants.getValue(mids.single())
        val goods = lines.sumOf { (p, q) -> p.price * q }
        if (goods + 1e-4 < m.minOrder) return fail(400, "未满起送价")
        lines.firstOrNull { (p, q) -> q > p.stock }?.let { return fail(400, "${it.first.name} 库存不足") }
        val addressId = r.json?.optLong("address_id", 0L) ?: 0L
        val (phone, text) = if (addressId > 0) {
            val a = addresses.firstOrNull { it.id == addressId && it.userId == uid } ?: return fail(404, "地址不存在")
            a.phone to fullAddress(a)
        } else {
            val phone = r.str("contact_phone").orEmpty()
            val text = r.str("address_text").orEmpty()
            if (phone.isEmpty() || text.isEmpty()) return fail(400, "请填写手机号与收货地址")
            phone to text
        }
        val orderLines = lines.map { (p, q) ->
            p.stock -= q
            OrderLine(nextId++, p.id, p.name, p.price, q, p.unit)
        }
        val o = Order(nextId++, uid, m, orderLines, phone, text, now())
        orders += o
        cart.clear()
        return json(200, mapOf("success" to true, "message" to "下单成功",
            "order" to mapOf("id" to o.id, "status" to o.status, "total_amount" to total(o))))
    }

    private fun now() = OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS).toString()

    private fun total(o: Order) = Math.round((o.lines.sumOf { it.unitPrice * it.qty } + o.merchant.deliveryFee) * 100) / 100.0

    private fun fullAddress(a: Address) = listOfNotNull(a.province, a.city, a.district, a.detail).joinToString("")

    private fun browseJson(m: Merchant) = mapOf(
        "id" to m.id, "name" to m.name, "logo_url" to IMG + "m${m.id}.png", "notice" to m.notice, "rating" to 4.8,
        "monthly_sales" to 1200, "min_order_amount" to m.minOrder, "delivery_fee" to m.deliveryFee,
        "avg_delivery_minutes" to m.avgMinutes, "business_hours" to "08:00-22:00", "address" to m.address,
        "lat" to 31.23, "lng" to 121.47, "status" to if (m.open) "open" else "closed",
    )

    private fun merchantJson(m: Merchant) = mapOf(
        "id" to m.id, "name" to m.name, "logo_url" to IMG + "m${m.id}.png", "notice" to m.notice, "phone" to "021-5550${m.id}",
        "address" to m.address, "community_name" to communities[m.communityId], "business_hours" to "08:00-22:00",
        "rating" to 4.8, "monthly_sales" to 1200, "min_order_amount" to m.minOrder, "delivery_fee" to m.deliveryFee,
        "avg_delivery_minutes" to m.avgMinutes,
    )

    private fun productJson(p: Product) = mapOf(
        "id" to p.id, "merchant_id" to p.merchantId, "category_id" to p.categoryId, "name" to p.name,
        "subtitle" to p.subtitle, "description" to p.description, "price" to p.price, "original_price" to p.originalPrice,
        "unit" to p.unit, "stock" to p.stock, "image_url" to p.image, "gallery_json" to JSONArray(p.gallery).toString(),
        "detail_url" to null, "rating" to 4.9, "monthly_sales" to p.monthlySales, "tags" to p.tags,
        "discount_info" to p.discountInfo, "spec_summary" to p.specSummary,
    )

    private fun cartLineJson(uid: Int, p: Product, q: Int) = mapOf(
        "cart_line_id" to cartLineIds.getOrPut(uid to p.id) { nextId++ }, "quantity" to q, "product_id" to p.id,
        "product_name" to p.name, "subtitle" to p.subtitle, "price" to p.price, "original_price" to p.originalPrice,
        "unit" to p.unit, "stock" to p.stock, "image_url" to p.image, "merchant_id" to p.merchantId,
        "merchant_name" to merchants[p.merchantId]?.name,
    )

    private fun addressJson(a: Address) = mapOf(
        "id" to a.id, "contact_phone" to a.phone, "contact_name" to a.name, "province" to a.province, "city" to a.city,
        "district" to a.district, "detail_address" to a.detail, "tag" to a.tag, "full_address" to fullAddress(a),
        "is_default" to if (a.isDefault) 1 else 0,
    )

    private fun orderJson(o: Order) = mapOf(
        "id" to o.id, "merchant_id" to o.merchant.id, "merchant_name" to o.merchant.name, "total_amount" to total(o),
        "delivery_fee" to o.merchant.deliveryFee, "status" to o.status, "contact_phone" to o.phone,
        "address_text" to o.addressText, "created_at" to o.createdAt, "paid_at" to (o.paidAt ?: JSONObject.NULL),
    )

    /** A 96×96 picture in a colour taken from the name, so each product looks different. */
    private fun picture(path: String): MockResponse {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(path.hashCode() or 0x404040)
        g.fillRect(0, 0, 96, 96)
        g.dispose()
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }
        return MockResponse().setResponseCode(200).setHeader("Content-Type", "image/png").setBody(Buffer().write(out.toByteArray()))
    }
}
