/*
 * Sets up push notifications and turns push data into InteractionNotification values. initialize
 * creates the notification channel first. Then, only when the key and secret string resources are
 * set, it starts the push SDK entirely through reflection, registers for a device token and tries
 * the vendor channels that match the device maker. Tokens from the SDK callback go to
 * saveDeviceToken. Payloads travel as a JSON string under the "custom" extra:
 * showLocalInteractionNotification writes it and parseInteraction reads it back, while
 * savePendingInteraction and consumePendingInteraction hold one such string in the same push_prefs
 * file until it is read.
 */
package com.raltelor.raltelor.util

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import api.ApiAuth
import api.InteractionNotification
import api.UserSession
import com.raltelor.raltelor.R
import com.raltelor.raltelor.ui.PushRouteActivity
import java.lang.reflect.Proxy
import java.util.Locale
import kotlin.random.Random
import org.json.JSONObject

object PushCoordinator {
    private const val TAG = "PushCoordinator"
    private const val PREFS = "push_prefs"
    private const val KEY_DEVICE_TOKEN = "device_token"
    private const val KEY_PENDING_INTERACTION = "pending_interaction"
    private const val KEY_PERMISSION_ASKED = "notification_permission_asked"
    private const val CHANNEL_INTERACTION = "interaction_notifications"

    /**
     * Call once at application start: the channel must exist before
     * showLocalInteractionNotification posts on API 26+, and SDK setup failures are logged inside
     * initUmengIfConfigured rather than thrown, so startup continues without push.
     */
    fun initialize(application: Application) {
        createNotificationChannel(application)
        initUmengIfConfigured(application)
    }

    /**
     * Asks for POST_NOTIFICATIONS at most once per install. Below API 33 there is no runtime
     * permission, so it returns at once.
     */
    fun ensureNotificationPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        val hasPermission = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) {
            return
        }
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_PERMISSION_ASKED, false)) {
            return
        }
        // The flag is written before the request, so a dismissed or denied dialog is never shown
        // again by this method. The result arrives in the activity's permission callback with
        // request code 1001.
        prefs.edit().putBoolean(KEY_PERMISSION_ASKED, true).apply()
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            1001
        )
    }

    /**
     * The token is kept locally even with no session. It is uploaded only when UserSession has a
     * non-blank session id, and blank tokens are dropped before either step.
     */
    fun saveDeviceToken(context: Context, token: String) {
        if (token.isBlank()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_DEVICE_TOKEN, token).apply()
        val sessionId = UserSession.getSessionId()
        if (!sessionId.isNullOrBlank()) {
            ApiAuth.uploadDeviceToken(token, sessionId)
        }
    }

    fun showLocalInteractionNotification(
        context: Context,
        title: String,
        body: String,
        payload: JSONObject
    ) {
        // Returns silently when the user has turned notifications off, so no intent or
        // PendingIntent is built.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return
        }
        val intent = Intent(context, PushRouteActivity::class.java).apply {
            // The payload is serialized under "custom", the first place parseInteraction looks, so
            // a tap routes through parseInteractionPayload.
            putExtra("custom", payload.toString())
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // PendingIntents for equal intents are matched by request code, so a fresh code keeps
        // FLAG_UPDATE_CURRENT from overwriting an earlier notification's payload. FLAG_IMMUTABLE
        // supplies the mutability flag that API 31+ requires.
        val pendingIntent = PendingIntent.getActivity(
            context,
            Random.nextInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // PRIORITY_HIGH applies below API 26; from API 26 the IMPORTANCE_HIGH of the channel
        // created in createNotificationChannel governs instead.
        val notification = NotificationCompat.Builder(context, CHANNEL_INTERACTION)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        NotificationManagerCompat.from(context).notify(Random.nextInt(), notification)
    }

    /**
     * Reads the "custom" JSON string from extras or from the data URI query first. When it is
     * present, the result depends only on that JSON: a malformed string gives null and the flat
     * extras are not consulted.
     */
    fun parseInteraction(intent: Intent?): InteractionNotification? {
        if (intent == null) {
            return null
        }
        val customPayload = intent.getStringExtra("custom")
            ?: intent.extras?.getString("custom")
            ?: intent.data?.getQueryParameter("custom")
        if (!customPayload.isNullOrBlank()) {
            return parseInteractionPayload(customPayload)
        }
        val extras = intent.extras ?: return null
        val bizType = extras.getString("biz_type")
        // A missing biz_type is accepted; only a present value other than "interaction" rejects
        // the intent.
        if (bizType != null && bizType != "interaction") {
            return null
        }
        // Ids of zero or below, or absent ones, become null. For example, post_id 12 with no
        // comment_id gives postId 12 and commentId null.
        val postId = extras.getInt("post_id", 0).takeIf { it > 0 }
        val commentId = extras.getInt("comment_id", 0).takeIf { it > 0 }
        val replyId = extras.getInt("reply_id", 0).takeIf { it > 0 }
        val targetUrl = extras.getString("target_url")
        // An intent carrying no positive id and no target_url has nowhere to route, so it yields
        // null.
        if (postId == null && commentId == null && replyId == null && targetUrl.isNullOrBlank()) {
            return null
        }
        return InteractionNotification(
            id = extras.getLong("interaction_id", System.currentTimeMillis()),
            type = extras.getString("type"),
            postId = postId,
            commentId = commentId,
            replyId = replyId,
            contentPreview = extras.getString("content_preview"),
            targetUrl = targetUrl
        )
    }

    /**
     * A single slot: each save replaces any payload not yet consumed.
     */
    fun savePendingInteraction(context: Context, customPayload: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_PENDING_INTERACTION, customPayload).apply()
    }

    fun consumePendingInteraction(context: Context): InteractionNotification? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val payload = prefs.getString(KEY_PENDING_INTERACTION, null) ?: return null
        // The key is removed before parsing, so a payload is returned at most once. A malformed
        // one is discarded and yields null.
        prefs.edit().remove(KEY_PENDING_INTERACTION).apply()
        return parseInteractionPayload(payload)
    }

    /**
     * Calls PushAgent.register on whatever overload the loaded SDK has. Any exception, including
     * the final NoSuchMethodException, propagates to the catch in initUmengIfConfigured.
     */
    private fun invokePushAgentRegister(
        pushAgent: Any,
        pushAgentClass: Class<*>,
        application: Application,
        callback: Any,
        callbackClass: Class<*>
    ) {
        // Try the known register overloads first, then any compatible one found by scanning
        val candidateSignatures: List<Pair<Array<Class<*>>, Array<Any>>> = listOf(
            arrayOf(callbackClass) to arrayOf(callback),
            arrayOf(Context::class.java, callbackClass) to arrayOf(application, callback)
        )
        // getMethod needs exact parameter types; the callback-only overload is tried before the
        // Context-plus-callback one.
        for ((paramTypes, args) in candidateSignatures) {
            // Only a missing overload moves on; a register that throws fails with its own cause.
            val method = try {
                pushAgentClass.getMethod("register", *paramTypes)
            } catch (_: NoSuchMethodException) {
                continue
            }
            method.invoke(pushAgent, *args)
            Log.d(TAG, "友盟 PushAgent.register(${paramTypes.joinToString { it.simpleName }})")
            return
        }
        // The fallback scan accepts parameters the proxy can be assigned to, such as a supertype
        // of the callback interface. The Context parameter must still match exactly.
        for (method in pushAgentClass.methods) {
            if (method.name != "register") continue
            val paramTypes = method.parameterTypes
            val args = when {
                paramTypes.size == 1 && paramTypes[0].isAssignableFrom(callback.javaClass) ->
                    arrayOf<Any>(callback)
                paramTypes.size == 2 &&
                    paramTypes[0] == Context::class.java &&
                    paramTypes[1].isAssignableFrom(callback.javaClass) ->
                    arrayOf<Any>(application, callback)
                else -> continue
            }
            method.invoke(pushAgent, *args)
            Log.d(TAG, "友盟 PushAgent.register(${paramTypes.joinToString { it.simpleName }})")
            return
        }
        throw NoSuchMethodException("PushAgent.register 无匹配重载，请检查 com.umeng.umsdk:push 版本")
    }

    private fun initUmengIfConfigured(application: Application) {
        // Values are trimmed so whitespace-only resources count as unset. A blank channel becomes
        // "official".
        val appKey = application.getString(R.string.umeng_app_key).trim()
        val messageSecret = application.getString(R.string.umeng_message_secret).trim()
        val channel = application.getString(R.string.umeng_channel).trim().ifBlank { "official" }
        if (appKey.isBlank() || messageSecret.isBlank()) {
            Log.i(TAG, "Umeng appKey/messageSecret 未配置，跳过初始化")
            return
        }
        try {
            // Every SDK class is loaded by name, so a missing dependency throws
            // ClassNotFoundException into the catch below instead of failing at link time.
            val commonSdkClass = Class.forName("com.umeng.commonsdk.UMConfigure")
            commonSdkClass
                .getMethod("setLogEnabled", Boolean::class.javaPrimitiveType)
                .invoke(null, false)
            // The init overload is picked by arity alone. When no five-parameter init exists, the
            // safe call skips initialization without an error.
            val initMethod = commonSdkClass.methods.firstOrNull {
                it.name == "init" && it.parameterTypes.size == 5
            }
            initMethod?.invoke(
                null,
                application,
                appKey,
                channel,
                1, // UMConfigure.DEVICE_TYPE_PHONE
                messageSecret
            )

            val pushAgentClass = Class.forName("com.umeng.message.PushAgent")
            val registerCbClass = Class.forName("com.umeng.message.IUmengRegisterCallback")
            val pushAgent = pushAgentClass
                .getMethod("getInstance", Context::class.java)
                .invoke(null, application)
            // A dynamic proxy implements the callback interface without a compile-time dependency
            // on it. Every call returns null whatever the method.
            val registerCallback = Proxy.newProxyInstance(
                registerCbClass.classLoader,
                arrayOf(registerCbClass)
            ) { _, method, args ->
                when (method.name) {
                    "onSuccess" -> {
                        // The first argument of onSuccess is taken as the device token; anything
                        // that is not a non-blank String is ignored.
                        val token = args?.firstOrNull() as? String
                        if (!token.isNullOrBlank()) {
                            saveDeviceToken(application, token)
                            Log.d(TAG, "友盟 deviceToken 获取成功")
                        }
                    }
                    "onFailure" -> {
                        Log.e(TAG, "友盟注册失败: ${args?.joinToString() ?: ""}")
                    }
                }
                null
            }
            invokePushAgentRegister(pushAgent!!, pushAgentClass, application, registerCallback, registerCbClass)
            // Each vendor step checks the device maker and catches its own failures, so one
            // missing channel does not stop the others.
            registerHuaweiPushChannel(application)
            registerXiaomiPushChannel(application)
            registerVivoPushChannel(application)
            registerHonorPushChannel(application)
        } catch (throwable: Throwable) {
            Log.e(TAG, "友盟初始化失败: ${throwable.message}", throwable)
        }
    }

    private fun isHuaweiDevice(): Boolean {
        // Build.MANUFACTURER is lowercased with Locale.ROOT so casing does not depend on the
        // user's locale. For example, "HUAWEI" becomes "huawei" and matches, while "HONOR" does
        // not and goes only to the honor check.
        val manufacturer = Build.MANUFACTURER?.lowercase(Locale.ROOT).orEmpty()
        return manufacturer.contains("huawei")
    }

    private fun isXiaomiFamilyDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER?.lowercase(Locale.ROOT).orEmpty()
        // Substring checks let sub-brands share one channel; a maker string containing "redmi" or
        // "poco" counts as the same family.
        return manufacturer.contains("xiaomi") ||
            manufacturer.contains("redmi") ||
            manufacturer.contains("poco") ||
            manufacturer.contains("blackshark")
    }

    private fun isVivoDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER?.lowercase(Locale.ROOT).orEmpty()
        return manufacturer.contains("vivo") || manufacturer.contains("iqoo")
    }

    private fun isHonorDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER?.lowercase(Locale.ROOT).orEmpty()
        return manufacturer.contains("honor")
    }

    private fun registerHuaweiPushChannel(application: Application) {
        if (!isHuaweiDevice()) {
            Log.i(TAG, "非华为设备，跳过华为 HMS 通道")
            return
        }
        val classNames = listOf(
            "com.umeng.message.huawei.HuaWeiRegister",
            "com.umeng.umengaccs.huawei.HuaWeiRegister"
        )
        // Class names are tried in order and the first one whose register call succeeds ends the
        // loop. Any throwable, whether a missing class, a missing method or a failed call, moves
        // on to the next name.
        for (className in classNames) {
            try {
                val clazz = Class.forName(className)
                val registerMethod = clazz.getMethod("register", Context::class.java)
                registerMethod.invoke(null, application)
                Log.d(TAG, "华为通道已调用: $className")
                return
            } catch (_: Throwable) {
            }
        }
        Log.w(TAG, "华为通道类未找到，请确认已依赖 huawei-umengaccs")
    }

    private fun registerXiaomiPushChannel(application: Application) {
        if (!isXiaomiFamilyDevice()) {
            Log.i(TAG, "非小米系设备，跳过小米通道")
            return
        }
        // This channel also needs its own id and key resources; if either is blank, the classes
        // are never looked up.
        val appId = application.getString(R.string.xiaomi_push_app_id).trim()
        val appKey = application.getString(R.string.xiaomi_push_app_key).trim()
        if (appId.isBlank() || appKey.isBlank()) {
            Log.i(TAG, "小米推送 AppId/AppKey 未配置，跳过")
            return
        }
        val classNames = listOf(
            "com.umeng.message.xiaomi.MiPushRegistar",
            "com.umeng.umengaccs.xiaomi.MiPushRegistar"
        )
        for (className in classNames) {
            try {
                val clazz = Class.forName(className)
                val registerMethod = clazz.getMethod(
                    "register",
                    Context::class.java,
                    String::class.java,
                    String::class.java,
                    Boolean::class.javaPrimitiveType
                )
                // The four-argument overload takes the context, the id, the key and a boolean
                // flag, passed here as false.
                registerMethod.invoke(null, application, appId, appKey, false)
                Log.d(TAG, "小米通道已调用: $className")
                return
            } catch (_: Throwable) {
            }
        }
        Log.w(TAG, "小米通道类未找到，请确认已依赖 xiaomi-umengaccs")
    }

    private fun registerVivoPushChannel(application: Application) {
        if (!isVivoDevice()) {
            Log.i(TAG, "非 vivo 系设备，跳过 vivo 通道")
            return
        }
        val appId = application.getString(R.string.vivo_push_app_id).trim()
        val apiKey = application.getString(R.string.vivo_push_api_key).trim()
        // Both resources must be set; otherwise this channel is skipped before any class lookup.
        if (appId.isBlank() || apiKey.isBlank()) {
            Log.i(TAG, "vivo 推送 app_id/api_key 未配置，跳过")
            return
        }
        val classNames = listOf(
            "com.umeng.message.vivo.VivoRegister",
            "com.umeng.umengaccs.vivo.VivoRegister"
        )
        for (className in classNames) {
            try {
                val clazz = Class.forName(className)
                val registerMethod = clazz.getMethod("register", Context::class.java)
                registerMethod.invoke(null, application)
                Log.d(TAG, "vivo 通道已调用: $className")
                return
            } catch (_: Throwable) {
            }
        }
        Log.w(TAG, "vivo 通道类未找到，请确认已依赖 vivo-umengaccs")
    }

    private fun registerHonorPushChannel(application: Application) {
        if (!isHonorDevice()) {
            Log.i(TAG, "非荣耀设备，跳过荣耀通道")
            return
        }
        val appId = application.getString(R.string.honor_push_app_id).trim()
        // Only an app id resource is checked here. The register call itself receives nothing but
        // the context.
        if (appId.isBlank()) {
            Log.i(TAG, "荣耀推送 app_id 未配置，跳过")
            return
        }
        val classNames = listOf(
            "com.umeng.message.honor.HonorRegister",
            "com.umeng.umengaccs.honor.HonorRegister"
        )
        for (className in classNames) {
            try {
                val clazz = Class.forName(className)
                val registerMethod = clazz.getMethod("register", Context::class.java)
                registerMethod.invoke(null, application)
                Log.d(TAG, "荣耀通道已调用: $className")
                return
            } catch (_: Throwable) {
            }
        }
        Log.w(TAG, "荣耀通道类未找到，请确认已依赖 honor-umengaccs")
    }

    /**
     * Channels exist only from API 26. Calling this again with the same id does not reset
     * importance the user has changed.
     */
    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_INTERACTION,
            "互动通知",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "社区评论、回复和提及通知"
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Missing numeric fields read as 0 and missing strings as empty, and the takeIf calls turn
     * both into null. For example, {"id":42,"post_id":7} gives id 42 and postId 7; with neither
     * interaction_id nor id present, the id is the current time.
     */
    private fun parseInteractionPayload(payload: String): InteractionNotification? {
        return try {
            val json = JSONObject(payload)
            InteractionNotification(
                id = json.optLong("interaction_id", json.optLong("id", System.currentTimeMillis())),
                type = json.optString("type").takeIf { it.isNotBlank() },
                actorUserId = json.optInt("actor_user_id").takeIf { it > 0 },
                actorNickname = json.optString("actor_nickname").takeIf { it.isNotBlank() },
                postId = json.optInt("post_id").takeIf { it > 0 },
                commentId = json.optInt("comment_id").takeIf { it > 0 },
                replyId = json.optInt("reply_id").takeIf { it > 0 },
                contentPreview = json.optString("content_preview").takeIf { it.isNotBlank() },
                targetUrl = json.optString("target_url").takeIf { it.isNotBlank() }
            )
        } catch (_: Throwable) {
            // Any parse or construction failure yields null, which both callers pass on as "no
            // interaction".
            null
        }
    }
}
