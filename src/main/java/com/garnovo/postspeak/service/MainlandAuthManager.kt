/*
 * Keeps the signed-in email account for the mainland backend and talks to that backend over HTTP.
 * A user asks for an email code, then verifies it to get a bearer token and profile, and can then
 * refresh the profile or redeem a card key. Each network call runs a blocking OkHttp request on
 * the IO dispatcher and returns a Result instead of throwing. Every successful response that
 * carries a user goes through saveUserToPrefs, which writes the preferences file and pushes the
 * user and the lifetime flag into two StateFlows that callers observe.
 */
package com.garnovo.postspeak.service

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from getInstance in the companion object.
 */
class MainlandAuthManager private constructor(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("postspeak_mainland_auth", Context.MODE_PRIVATE)
    private val settingsManager = SettingsManager(context)
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * This initializer calls loadUserFromPrefs during construction, so prefs must stay declared
     * above it or the read would hit an uninitialized property.
     */
    private val _currentUser = MutableStateFlow<MainlandUser?>(loadUserFromPrefs())
    val currentUser: StateFlow<MainlandUser?> = _currentUser.asStateFlow()

    /**
     * Starts true if either this manager's file or the separate billing file already records a
     * lifetime unlock.
     */
    private val _isLifetimeUnlocked = MutableStateFlow(prefs.getBoolean("is_lifetime", false) || context.getSharedPreferences("postspeak_billing", Context.MODE_PRIVATE).getBoolean("lifetime_unlocked", false))
    val isLifetimeUnlocked: StateFlow<Boolean> = _isLifetimeUnlocked.asStateFlow()

    private fun loadUserFromPrefs(): MainlandUser? {
        // A missing email means nobody is signed in, and the user id falls back to an empty
        // string.
        val email = prefs.getString("user_email", null) ?: return null
        val userId = prefs.getString("user_id", "") ?: ""
        val isLifetime = prefs.getBoolean("is_lifetime", false)
        val creditsBalance = prefs.getInt("credits_balance", 0)
        return MainlandUser(userId = userId, email = email, isLifetime = isLifetime, creditsBalance = creditsBalance)
    }

    /**
     * Passing a null token keeps whatever token is already stored. The write uses apply, so the
     * disk commit is asynchronous, but the flow is updated at once. The lifetime flag is only ever
     * raised here; only logout lowers it.
     */
    private fun saveUserToPrefs(user: MainlandUser, token: String?) {
        val editor = prefs.edit()
        editor.putString("user_email", user.email)
        editor.putString("user_id", user.userId)
        editor.putBoolean("is_lifetime", user.isLifetime)
        editor.putInt("credits_balance", user.creditsBalance)
        if (token != null) {
            editor.putString("auth_token", token)
        }
        editor.apply()
        _currentUser.value = user
        if (user.isLifetime) {
            _isLifetimeUnlocked.value = true
            context.getSharedPreferences("postspeak_billing", Context.MODE_PRIVATE).edit().putBoolean("lifetime_unlocked", true).apply()
        }
    }

    /**
     * Read on every request, so a changed worker URL in settings applies to the next call without
     * rebuilding this object.
     */
    private fun getBaseUrl(): String = settingsManager.currentWorkerBaseURL

    fun getAuthToken(): String? = prefs.getString("auth_token", null)

    /**
     * Clears every key in this manager's preferences file, including the auth token, and resets
     * both flows.
     */
    fun logout() {
        prefs.edit().clear().apply()
        _currentUser.value = null
        _isLifetimeUnlocked.value = false
    }

    /**
     * Success needs both an HTTP 2xx status and "ok": true in the body. A body that is not JSON
     * parses to null instead of throwing. I/O or other exceptions become a failure carrying their
     * message.
     */
    suspend fun sendEmailCode(email: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val jsonBody = JSONObject().apply {
                put("email", email.trim())
            }
            val request = Request.Builder()
                .url("${getBaseUrl()}/v1/auth/email/send-code")
                .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = runCatching { JSONObject(bodyStr) }.getOrNull()

            if (response.isSuccessful) {
                if (json != null && json.optBoolean("ok", false)) {
                    return@withContext Result.success(json.optString("message", "验证码已发送"))
                } else {
                    // With a JSON body the message field wins, then the error field, then the
                    // default text; with no JSON body only the default text is used.
                    val errMsg = json?.optString("message", json.optString("error", "发送验证码失败")) ?: "发送验证码失败"
                    return@withContext Result.failure(Exception(errMsg))
                }
            } else {
                // The null fallback means a JSON body lacking both message and error also falls
                // through to the status-code message.
                val errMsg = json?.optString("message", json.optString("error", null)) ?: "服务器响应异常 (${response.code})"
                return@withContext Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            return@withContext Result.failure(Exception(e.localizedMessage ?: "连接服务器失败"))
        }
    }

    suspend fun verifyEmailCode(email: String, code: String): Result<MainlandUser> = withContext(Dispatchers.IO) {
        try {
            val jsonBody = JSONObject().apply {
                put("email", email.trim())
                put("code", code.trim())
                // The installation id is sent as the device id, tying the issued token to this
                // install.
                put("deviceId", settingsManager.installationId)
            }
            val request = Request.Builder()
                .url("${getBaseUrl()}/v1/auth/email/verify")
                .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = runCatching { JSONObject(bodyStr) }.getOrNull()

            if (response.isSuccessful && json != null && json.optBoolean("ok", false)) {
                // optString returns an empty string when the token is absent; the blank checks in
                // refreshUserProfile and redeemCard then treat the user as logged out.
                val token = json.optString("token")
                // getJSONObject, getString and getBoolean throw if a field is missing, and the
                // catch below turns that into a failure result.
                val userObj = json.getJSONObject("user")
                val user = MainlandUser(
                    userId = userObj.getString("userId"),
                    email = userObj.getString("email"),
                    isLifetime = userObj.getBoolean("isLifetime"),
                    creditsBalance = userObj.optInt("creditsBalance", 0)
                )
                saveUserToPrefs(user, token)
                return@withContext Result.success(user)
            } else {
                val errMsg = json?.optString("message", json.optString("error", "登录验证失败")) ?: "服务器响应异常 (${response.code})"
                return@withContext Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            return@withContext Result.failure(Exception(e.localizedMessage ?: "连接服务器失败"))
        }
    }

    /**
     * The token check comes before any request, so a logged-out state fails without network
     * traffic.
     */
    suspend fun refreshUserProfile(): Result<MainlandUser> = withContext(Dispatchers.IO) {
        val token = getAuthToken()
        if (token.isNullOrBlank()) return@withContext Result.failure(Exception("Not logged in"))
        try {
            val request = Request.Builder()
                .url("${getBaseUrl()}/v1/user/profile")
                .addHeader("Authorization", "Bearer $token")
                .addHeader("X-PostSpeak-Installation", settingsManager.installationId)
                .get()
                .build()
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = runCatching { JSONObject(bodyStr) }.getOrNull()
            if (response.isSuccessful && json != null && json.optBoolean("ok", false)) {
                val userObj = json.getJSONObject("user")
                val user = MainlandUser(
                    userId = userObj.getString("userId"),
                    email = userObj.getString("email"),
                    isLifetime = userObj.getBoolean("isLifetime"),
                    creditsBalance = userObj.optInt("creditsBalance", 0)
                )
                // A null token is passed so the stored token is kept as is.
                saveUserToPrefs(user, null)
                return@withContext Result.success(user)
            }
            // Any non-2xx status, non-JSON body or "ok" not being true ends here with one generic
            // message, ignoring any server text.
            return@withContext Result.failure(Exception("Failed to load profile"))
        } catch (e: Exception) {
            // Unlike the other calls, the original exception is returned unwrapped.
            return@withContext Result.failure(e)
        }
    }

    suspend fun redeemCard(cardKey: String): Result<String> = withContext(Dispatchers.IO) {
        val token = getAuthToken()
        // Redemption needs the bearer token from a prior verifyEmailCode.
        if (token.isNullOrBlank()) return@withContext Result.failure(Exception("请先登录邮箱账号后再进行兑换"))
        
        try {
            val jsonBody = JSONObject().apply {
                put("cardKey", cardKey.trim())
            }
            val request = Request.Builder()
                .url("${getBaseUrl()}/v1/billing/redeem-card")
                .addHeader("Authorization", "Bearer $token")
                .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string() ?: ""
            val json = runCatching { JSONObject(bodyStr) }.getOrNull()

            if (response.isSuccessful && json != null && json.optBoolean("ok", false)) {
                val message = json.optString("message", "兑换成功！")
                val userObj = json.optJSONObject("user")
                // The response values are merged into the current user, with each field defaulting
                // to its current value. For example, a current user with lifetime false and 10
                // credits, plus a response user of {"creditsBalance": 50}, saves lifetime false
                // and 50 credits. If no user is cached, nothing is saved, but success is still
                // returned.
                val cur = _currentUser.value
                if (cur != null && userObj != null) {
                    saveUserToPrefs(cur.copy(
                        isLifetime = userObj.optBoolean("isLifetime", cur.isLifetime),
                        creditsBalance = userObj.optInt("creditsBalance", cur.creditsBalance)
                    ), null)
                } else if (cur != null) {
                    // No user data in the response: treat the redemption as a lifetime unlock
                    saveUserToPrefs(cur.copy(
                        isLifetime = true
                    ), null)
                }
                return@withContext Result.success(message)
            } else {
                val errMsg = json?.optString("message", json.optString("error", "卡号兑换失败"))
                // errMsg is null only when the body was not JSON, because a non-null json always
                // yields the message, the error or the default text.
                return@withContext Result.failure(Exception(errMsg ?: "兑换失败 (${response.code})"))
            }
        } catch (e: Exception) {
            return@withContext Result.failure(Exception(e.localizedMessage ?: "连接服务器失败"))
        }
    }

    companion object {
        /**
         * The volatile field plus the second null check inside synchronized means concurrent first
         * callers build only one instance. The application context is stored so the singleton does
         * not keep the caller's own context.
         */
        @Volatile
        private var instance: MainlandAuthManager? = null

        fun getInstance(context: Context): MainlandAuthManager {
            return instance ?: synchronized(this) {
                instance ?: MainlandAuthManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
