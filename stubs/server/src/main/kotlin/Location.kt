// Part of the stand-in server for the app's hosts (forum.example, ...), used for local runs and tests only.
package stub

import okhttp3.mockwebserver.MockResponse

/*
 * Device location and the community/area hierarchy (the app's ApiServiceRetrofit, Moshi).
 * Host forum.example, header x-session-id:
 *   POST /apind/location          {user_id, latitude, longitude} -> {success:true, message}
 *   GET  /apind/location/current  -> {success:true, community_id, community_name, community_type,
 *                                     province, city, district, street} of the community nearest to
 *                                     the user's last location, or {success:false, message} if none.
 */
object Location : Module {
    private const val FORUM = "forum.example"

    class Community(val id: Long, val name: String, val type: String, val province: String, val city: String,
                    val district: String, val street: String?, val lat: Double, val lng: Double)

    /** The communities it knows; a location maps to the nearest one. */
    val communities = listOf(
        Community(1, "望京花园", "residential", "北京市", "北京市", "朝阳区", "望京街道", 39.996, 116.470),
        Community(2, "中关村小区", "residential", "北京市", "北京市", "海淀区", null, 39.983, 116.316),
        Community(3, "陆家嘴公寓", "residential", "上海市", "上海市", "浦东新区", "陆家嘴街道", 31.238, 121.500),
    )

    private val lastLocation = HashMap<Int, Pair<Double, Double>>() // user id -> (lat, lng)

    override fun handle(r: Req): MockResponse? = when {
        r.on("POST", FORUM, "/apind/location") -> upload(r)
        r.on("GET", FORUM, "/apind/location/current") -> current(r)
        else -> null
    }

    private fun upload(r: Req): MockResponse {
        val user = r.sessionUser() ?: return notSignedIn()
        val lat = r.json?.optDouble("latitude", Double.NaN) ?: Double.NaN
        val lng = r.json?.optDouble("longitude", Double.NaN) ?: Double.NaN
        if (lat.isNaN() || lng.isNaN()) return fail(400, "缺少经纬度")
        Store.locked { lastLocation[user.id] = lat to lng }
        return json(200, mapOf("success" to true, "message" to "位置已更新"))
    }

    private fun current(r: Req): MockResponse {
        val user = r.sessionUser() ?: return notSignedIn()
        val (lat, lng) = Store.locked { lastLocation[user.id] } ?: return json(200, mapOf("success" to false, "message" to "暂无位置信息"))
        val c = communities.minBy { (it.lat - lat) * (it.lat - lat) + (it.lng - lng) * (it.lng - lng) }
        return json(200, mapOf("success" to true, "community_id" to c.id, "community_name" to c.name,
            "community_type" to c.type, "province" to c.province, "city" to c.city, "district" to c.district, "street" to c.street))
    }
}
