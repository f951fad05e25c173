/*
 * Holds the signed-in user's session, display data, location and profile fields as process-wide
 * state in one object, mirrored into the "user_session" SharedPreferences file. `saveSession`
 * fills memory and storage at sign-in, `restoreSession` reloads them at a later start, and
 * `clearSession` wipes both along with WebView cookies. Profile edits follow an optimistic flow:
 * an apply call updates the value and raises a pending count, then the caller either marks the
 * write done or rolls the value back. Login-state listeners are told about login changes, while
 * friend and post listeners are plain change signals fired by callers.
 */
package api

import android.content.Context
import android.webkit.CookieManager
import androidx.core.content.edit
import org.json.JSONObject
import kotlin.math.max

object UserSession {
    /**
     * This is the value every state listener receives.
     */
    private var isLoggedIn: Boolean = false
    /**
     * An empty string stands for no user; `clearSession` and a missing stored key both leave it
     * empty.
     */
    private var userId: String = ""
    private var email: String? = null
    private var sessionId: String? = null
    private var nickname: String? = null
    private var isVip: Boolean = false
    private var isPlus: Boolean = false
    private var raltelorCoinBalance: Int = 0
    private var avatarUrl: String? = null
    
    // 位置信息
    private var locationProvince: String? = null
    private var locationCity: String? = null
    private var locationDistrict: String? = null
    private var locationStreet: String? = null

    // 本次选用的收货地点（地址页点选）
    private var runLocationLine1: String? = null
    /**
     * The two lines are set together by `setRunLocation`, are never written to SharedPreferences,
     * and are not reset by `clearSession`.
     */
    private var runLocationLine2: String? = null

    // 个人资料（持久化到 SharedPreferences）
    private var profileBio: String? = null
    /**
     * Stored as the `yyyy-MM-dd` text from `ProfileDateUtils` when it comes from the server.
     */
    private var profileBirthday: String? = null
    private var profileGender: String? = null

    /** 尚未确认的个人资料字段写入数；大于 0 时以本地乐观更新为准 */
    private var pendingProfileFieldWrites: Int = 0

    /**
     * A list, so listeners run in the order they were added.
     */
    private val stateListeners = mutableListOf<(Boolean) -> Unit>()

    fun isLoggedIn(): Boolean = isLoggedIn
    fun setLoggedIn(value: Boolean) { isLoggedIn = value }
    fun getUserId(): String = userId
    fun setUserId(value: String) { userId = value }
    fun getEmail(): String? = email
    fun setEmail(value: String?) { email = value }
    fun getSessionId(): String? = sessionId
    fun setSessionId(value: String?) { sessionId = value }
    fun getNickname(): String? = nickname
    fun setNickname(value: String?) { nickname = value }
    fun isVip(): Boolean = isVip
    fun setVip(value: Boolean) { isVip = value }
    fun isPlus(): Boolean = isPlus
    fun setPlus(value: Boolean) { isPlus = value }
    fun getRaltelorCoinBalance(): Int = raltelorCoinBalance
    fun setRaltelorCoinBalance(value: Int) { raltelorCoinBalance = value }
    fun getAvatarUrl(): String? = avatarUrl
    fun setAvatarUrl(value: String?) { avatarUrl = value }
    
    // 位置信息访问器
    fun getLocationProvince(): String? = locationProvince
    fun setLocationProvince(value: String?) { locationProvince = value }
    fun getLocationCity(): String? = locationCity
    fun setLocationCity(value: String?) { locationCity = value }
    fun getLocationDistrict(): String? = locationDistrict
    fun setLocationDistrict(value: String?) { locationDistrict = value }
    fun getLocationStreet(): String? = locationStreet
    fun setLocationStreet(value: String?) { locationStreet = value }
    fun setRunLocation(line1: String, line2: String) { runLocationLine1 = line1; runLocationLine2 = line2 }

    fun getProfileBio(): String? = profileBio
    fun setProfileBio(value: String?) { profileBio = value }
    fun getProfileBirthday(): String? = profileBirthday
    fun setProfileBirthday(value: String?) { profileBirthday = value }
    fun getProfileGender(): String? = profileGender
    fun setProfileGender(value: String?) { profileGender = value }

    /** 有未确认的资料写入时，以本地为准展示 */
    fun getProfileFieldsPreferLocal(): Boolean = pendingProfileFieldWrites > 0

    /**
     * Duplicates are detected by lambda equality, so the same instance added twice is registered
     * once, but two separately created lambdas with the same body both stay.
     */
    fun addStateListener(listener: (Boolean) -> Unit) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener)
        }
    }

    fun removeStateListener(listener: (Boolean) -> Unit) {
        stateListeners.remove(listener)
    }

    private fun notifyStateChanged() {
        // Runs synchronously on the caller's thread with the current login flag.
        stateListeners.forEach { it.invoke(isLoggedIn) }
    }

    /**
     * A set, so the same listener is held once; these and the post listeners get no payload and
     * fire only when a caller calls the notify method.
     */
    private val friendListeners = mutableSetOf<() -> Unit>()
    fun addFriendListener(listener: () -> Unit) { friendListeners.add(listener) }
    fun removeFriendListener(listener: () -> Unit) { friendListeners.remove(listener) }
    fun notifyFriendChanged() { friendListeners.forEach { it.invoke() } }

    private val postListeners = mutableSetOf<() -> Unit>()
    fun addPostListener(listener: () -> Unit) { postListeners.add(listener) }
    fun removePostListener(listener: () -> Unit) { postListeners.remove(listener) }
    fun notifyPostChanged() { postListeners.forEach { it.invoke() } }

    /**
     * Location and profile fields are left untouched, and listeners are notified only after both
     * memory and storage are updated.
     */
    fun saveSession(
        context: Context,
        userId: String,
        email: String?,
        sessionId: String?,
        nickname: String?,
        isVip: Boolean,
        isPlus: Boolean,
        raltelorCoinBalance: Int,
        avatarUrl: String?
    ) {
        isLoggedIn = true
        this.userId = userId
        this.email = email
        this.sessionId = sessionId
        this.nickname = nickname
        this.isVip = isVip
        this.isPlus = isPlus
        this.raltelorCoinBalance = raltelorCoinBalance
        this.avatarUrl = avatarUrl

        // Every method uses this same file name, so `clearSession` wipes the keys written here and
        // by the location and profile methods.
        val prefs = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
        prefs.edit {
            putBoolean("loggedIn", true)
            putString("user_id", userId)
            putString("email", email)
            putString("session_id", sessionId)
            putString("nickname", nickname)
            putBoolean("isVip", isVip)
            putBoolean("isPlus", isPlus)
            putInt("raltelorCoinBalance", raltelorCoinBalance)
            putString("avatar_url", avatarUrl)
        }
        notifyStateChanged()
    }
    
    /** 保存位置层级；各参数去空白，空串按 null 处理 */
    fun setLocationHierarchy(context: Context, province: String?, city: String?, district: String?, street: String?) {
        // Blank input collapses to null: "  Beijing " becomes "Beijing", and "   " becomes null.
        locationProvince = province?.trim()?.takeIf { it.isNotEmpty() }
        locationCity = city?.trim()?.takeIf { it.isNotEmpty() }
        locationDistrict = district?.trim()?.takeIf { it.isNotEmpty() }
        locationStreet = street?.trim()?.takeIf { it.isNotEmpty() }
        
        val prefs = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
        prefs.edit {
            // `putString` returns a non-null editor, so the elvis branch runs only when the value
            // is null, which removes the key rather than storing null.
            locationProvince?.let { putString("location_province", it) } ?: remove("location_province")
            locationCity?.let { putString("location_city", it) } ?: remove("location_city")
            locationDistrict?.let { putString("location_district", it) } ?: remove("location_district")
            locationStreet?.let { putString("location_street", it) } ?: remove("location_street")
        }
    }

    private fun persistProfileFields(context: Context) {
        val prefs = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
        prefs.edit {
            profileBio?.let { putString("profile_bio", it) } ?: remove("profile_bio")
            profileBirthday?.let { putString("profile_birthday", it) } ?: remove("profile_birthday")
            profileGender?.let { putString("profile_gender", it) } ?: remove("profile_gender")
            // The pending count is stored with the values so `restoreSession` brings back the
            // prefer-local state after a restart.
            putInt("profile_pending_field_saves", pendingProfileFieldWrites)
        }
    }

    fun applyProfileBioOptimistic(context: Context, value: String?) {
        profileBio = value
        // Each edit adds one; two quick edits give 2, and `getProfileFieldsPreferLocal` stays true
        // until `markProfileFieldWriteDone` has been called twice.
        pendingProfileFieldWrites++
        persistProfileFields(context)
    }

    fun applyProfileBirthdayOptimistic(context: Context, value: String?) {
        profileBirthday = value
        pendingProfileFieldWrites++
        persistProfileFields(context)
    }

    fun applyProfileGenderOptimistic(context: Context, value: String?) {
        profileGender = value
        pendingProfileFieldWrites++
        persistProfileFields(context)
    }

    fun markProfileFieldWriteDone(context: Context) {
        // Clamped at zero, so extra done calls never make the count negative.
        pendingProfileFieldWrites = max(0, pendingProfileFieldWrites - 1)
        persistProfileFields(context)
    }

    fun rollbackProfileBio(context: Context, previous: String?) {
        // Restores the value only; the pending count is lowered solely by
        // `markProfileFieldWriteDone`.
        profileBio = previous
        persistProfileFields(context)
    }

    fun rollbackProfileBirthday(context: Context, previous: String?) {
        profileBirthday = previous
        persistProfileFields(context)
    }

    fun rollbackProfileGender(context: Context, previous: String?) {
        profileGender = previous
        persistProfileFields(context)
    }

    /**
     * 合并 user 对象中存在且非 null 的 bio/birthday/gender 字段，有改动时持久化。
     */
    fun mergeProfileFromServerUserObject(context: Context, user: JSONObject) {
        // This merge does not consult the pending count; callers check
        // `getProfileFieldsPreferLocal` to decide whether server values should win.
        var touched = false
        if (user.has("bio") && !user.isNull("bio")) {
            // A present but blank bio becomes null, while a missing or JSON-null key leaves the
            // local value as it was.
            profileBio = user.optString("bio").trim().takeIf { it.isNotEmpty() }
            touched = true
        }
        if (user.has("birthday") && !user.isNull("birthday")) {
            // An ISO timestamp is reduced to its Beijing day, and an empty string gives null.
            profileBirthday = ProfileDateUtils.normalizeBirthdayString(user.optString("birthday", ""))
            touched = true
        }
        if (user.has("gender") && !user.isNull("gender")) {
            profileGender = user.optString("gender").trim().takeIf { it.isNotEmpty() }
            touched = true
        }
        if (touched) {
            persistProfileFields(context)
        }
    }

    /** 更新并持久化展示昵称，然后通知状态监听器 */
    fun setNicknameDisplay(context: Context, name: String?) {
        nickname = name
        val prefs = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
        // A null name removes the key, so `restoreSession` later reads the "" default.
        prefs.edit { if (name != null) putString("nickname", name) else remove("nickname") }
        notifyStateChanged()
    }

    fun clearSession(context: Context) {
        // Every in-memory field except the run-location lines returns to its initial value,
        // including the pending count.
        isLoggedIn = false
        userId = ""
        email = null
        sessionId = null
        nickname = null
        isVip = false
        isPlus = false
        raltelorCoinBalance = 0
        avatarUrl = null
        locationProvince = null
        locationCity = null
        locationDistrict = null
        locationStreet = null
        profileBio = null
        profileBirthday = null
        profileGender = null
        pendingProfileFieldWrites = 0
        // 同时清除 WebView cookies
        val cookieManager = CookieManager.getInstance()
        // A null callback means removal completes asynchronously; `flush` then writes the cookie
        // store to disk.
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
        
        val prefs = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
        // Clears the whole file, so the next `restoreSession` finds no login flag and loads
        // nothing.
        prefs.edit { clear() }
        notifyStateChanged()
    }

    fun restoreSession(context: Context) {
        val prefs = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
        // Without the stored flag nothing is loaded, yet listeners are still notified with
        // whatever login state memory already holds.
        val saved = prefs.getBoolean("loggedIn", false)
        if (saved) {
            isLoggedIn = true
            userId = prefs.getString("user_id", "") ?: ""
            // Missing email, session id and nickname read back as "" rather than null, unlike the
            // other string fields.
            email = prefs.getString("email", "")
            sessionId = prefs.getString("session_id", "")
            nickname = prefs.getString("nickname", "")
            isVip = prefs.getBoolean("isVip", false)
            isPlus = prefs.getBoolean("isPlus", false)
            raltelorCoinBalance = prefs.getInt("raltelorCoinBalance", 0)
            avatarUrl = prefs.getString("avatar_url", null)
            locationProvince = prefs.getString("location_province", null)
            locationCity = prefs.getString("location_city", null)
            locationDistrict = prefs.getString("location_district", null)
            locationStreet = prefs.getString("location_street", null)
            profileBio = prefs.getString("profile_bio", null)
            profileBirthday = prefs.getString("profile_birthday", null)
            profileGender = prefs.getString("profile_gender", null)
            // A count left above zero by an unfinished write keeps the profile showing local
            // values after restart.
            pendingProfileFieldWrites = prefs.getInt("profile_pending_field_saves", 0)
        }
        notifyStateChanged()
    }
}
