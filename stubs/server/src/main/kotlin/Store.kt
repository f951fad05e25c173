// Part of the stand-in server for the app's hosts (api.example, sms-api.example, ...), used for local runs and tests only.
package stub

import java.security.SecureRandom

const val DEFAULT_AVATAR = "https://avatars.example/static/img/default-avatar.png"

/** A user. Change its fields only inside `Store.locked { }`. */
data class User(
    val id: Int,
    var phone: String,
    var password: String,
    var nicheng: String,
    var avatarUrl: String = DEFAULT_AVATAR,
    var bio: String = "",
    var gender: String = "",
    /** yyyy-MM-dd or empty. */
    var birthday: String = "",
    var coinBalance: Int = 0,
    var email: String = "",
    var isVip: Boolean = false,
    var isPlus: Boolean = false,
)

/**
 * Users made at start-up (phone / password / nickname):
 *   1001  13800000001 / pass1234  Alice
 *   1002  13800000002 / pass1234  Bob
 *   1003  13800000003 / pass1234  Carol
 */
fun seedUsers(): List<User> = listOf(
    User(1001, "13800000001", "pass1234", "Alice", bio = "Hi, I am Alice.", gender = "female",
        birthday = "1995-04-12", coinBalance = 120, email = "alice@example.com", isVip = true),
    User(1002, "13800000002", "pass1234", "Bob", bio = "Bob here.", gender = "male",
        birthday = "1992-09-30", coinBalance = 50, email = "bob@example.com"),
    User(1003, "13800000003", "pass1234", "Carol", gender = "female",
        email = "carol@example.com"),
)

/**
 * In-memory users, sessions, SMS codes and device tokens, shared by all modules and safe to use
 * from the server's threads. Other areas (posts, chat, mall ...) keep their data in their own files.
 */
object Store {
    private const val SMS_CODE_TTL_MS = 10 * 60 * 1000L

    private class SmsCode(val code: String, val issuedAt: Long)

    private val lock = Any()
    private val random = SecureRandom()
    private val users = LinkedHashMap<Int, User>()
    private val sessions = HashMap<String, Int>()          // session id -> user id
    private val smsCodes = HashMap<String, SmsCode>()      // phone -> latest code
    private val deviceTokens = HashMap<Int, MutableSet<String>>() // user id -> tokens
    private var nextId = 1001

    init {
        for (u in seedUsers()) {
            users[u.id] = u
            nextId = maxOf(nextId, u.id + 1)
        }
    }

    /** Runs [block] holding the store's lock (re-entrant), e.g. to change a User's fields. */
    fun <T> locked(block: () -> T): T = synchronized(lock, block)

    fun user(id: Int): User? = locked { users[id] }
    fun userByPhone(phone: String): User? = locked { users.values.firstOrNull { it.phone == phone } }
    fun allUsers(): List<User> = locked { users.values.toList() }

    /** Creates a user, or returns null if the phone is taken. */
    fun createUser(phone: String, password: String, nicheng: String): User? = locked {
        if (userByPhone(phone) != null) null
        else User(nextId++, phone, password, nicheng).also { users[it.id] = it }
    }

    /** Removes the user with its sessions and device tokens. */
    fun deleteUser(id: Int): Boolean = locked {
        val u = users.remove(id) ?: return@locked false
        sessions.values.removeAll { it == id }
        deviceTokens.remove(id)
        smsCodes.remove(u.phone)
        true
    }

    fun newSession(userId: Int): String = locked {
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        val sid = bytes.joinToString("") { "%02x".format(it) }
        sessions[sid] = userId
        sid
    }

    fun userForSession(sessionId: String): User? = locked { sessions[sessionId]?.let { users[it] } }
    fun endSession(sessionId: String) = locked { sessions.remove(sessionId) }

    /** Makes a new random 6-digit code for [phone], replacing any earlier one. */
    fun issueSmsCode(phone: String): String = locked {
        val code = "%06d".format(random.nextInt(1_000_000))
        smsCodes[phone] = SmsCode(code, System.currentTimeMillis())
        code
    }

    /** The phone's current (unexpired, unused) code, or null. */
    fun latestSmsCode(phone: String): String? = locked {
        smsCodes[phone]?.takeIf { System.currentTimeMillis() - it.issuedAt < SMS_CODE_TTL_MS }?.code
    }

    /** True if [code] is the phone's current code; a matching code is used up. */
    fun useSmsCode(phone: String, code: String): Boolean = locked {
        val ok = latestSmsCode(phone) == code
        if (ok) smsCodes.remove(phone)
        ok
    }

    /** Keeps [token] for the user; a token belongs to the last user who sent it. */
    fun addDeviceToken(userId: Int, token: String) = locked {
        deviceTokens.values.forEach { it.remove(token) }
        deviceTokens.getOrPut(userId) { LinkedHashSet() }.add(token)
    }

    fun deviceTokens(userId: Int): List<String> = locked { deviceTokens[userId]?.toList() ?: emptyList() }
}
