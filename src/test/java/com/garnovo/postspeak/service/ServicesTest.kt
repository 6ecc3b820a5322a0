/*
 * Runs the service layer against a WorkerStub HTTP server. Each test instance starts one, setUp
 * writes its address into the settings, and tearDown stops it and resets the singletons. The tests
 * cover the official review, the custom provider with its synced or built-in prompt and its lock,
 * email sign-in with card redemption, and the update check.
 */
package com.garnovo.postspeak.service

import android.content.Context
import com.garnovo.postspeak.TestEnv
import com.garnovo.postspeak.stubs.WorkerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * Started in the constructor; JUnit builds a new instance per test, so each test has its own
     * server.
     */
    private val stub = WorkerStub().start()
    /**
     * A new SettingsManager on every access. Values set through one are read by the next through
     * shared preferences.
     */
    private val settings get() = SettingsManager(TestEnv.context)

    @Before fun setUp() = TestEnv.useStub(stub)
    @After fun tearDown() { stub.stop(); TestEnv.resetSingletons() }

    private fun review() = runBlocking {
        // getOrThrow turns a failed review into a test failure.
        AppServices.getLanguageAI(TestEnv.context).review("yesterday i goes to to the market", "en", "zh-Hans").getOrThrow()
    }

    @Test
    fun officialReviewReturnsTheServicesNotices() {
        val result = review()
        assertEquals(listOf("I goes", "to"), result.suggestions.map { it.suggested })
        assertEquals(19, result.remainingCredits)
    }

    @Test
    fun customProviderUsesTheSyncedPromptThenTheBuiltInOne() {
        // Without this unlock the custom provider setting is ignored, as the locked test shows.
        TestEnv.unlockLifetime()
        settings.useCustomProvider = true
        settings.customApiUrl = stub.baseUrl
        assertEquals(2, review().suggestions.size)
        // The system prompt sent to the custom URL starts with the synced text and names the
        // language pair.
        assertTrue(stub.lastChatSystemPrompt!!.startsWith("Synced review prompt"))
        assertTrue(stub.lastChatSystemPrompt!!.contains("review English speech, explain in 中文 (简体)"))

        // No bundle can be synced for another pair and none is cached: the built-in prompt is used.
        TestEnv.context.getSharedPreferences("postspeak_settings", Context.MODE_PRIVATE).edit()
            .putString("worker_url_asia", "http://127.0.0.1:9/").commit()
        // Asking for 2 topics puts that count in the prompt and returns one focus phrase per
        // topic, in the explanation language en.
        val topics = runBlocking { AppServices.getLanguageAI(TestEnv.context).generateTopics("es", "en", 2).getOrThrow() }
        assertEquals(2, topics.topics.size)
        assertTrue(stub.lastChatSystemPrompt!!.contains("Generate exactly 2 topics"))
        assertEquals(listOf(listOf("phrase 1 in en"), listOf("phrase 2 in en")), topics.topics.map { it.languageFocus })
    }

    @Test
    fun customProviderStaysLockedWithoutTheUnlock() {
        settings.useCustomProvider = true
        settings.customApiUrl = stub.baseUrl
        review()
        // No chat system prompt was recorded by the server, so the review did not go through the
        // custom endpoint.
        assertNull(stub.lastChatSystemPrompt)
    }

    @Test
    fun emailSignInWithTheLoggedCode() = runBlocking {
        val auth = MainlandAuthManager.getInstance(TestEnv.context)
        // An empty address fails.
        assertTrue(auth.sendEmailCode("").isFailure)
        assertTrue(auth.sendEmailCode("amy@example.com").isSuccess)
        val code = stub.codeFor("amy@example.com")!!
        // Whatever the logged code is, the wrong one differs from it, and a failed check leaves no
        // user signed in.
        val wrong = if (code == "000000") "111111" else "000000"
        assertTrue(auth.verifyEmailCode("amy@example.com", wrong).isFailure)
        assertNull(auth.currentUser.value)
        val user = auth.verifyEmailCode("amy@example.com", code).getOrThrow()
        assertEquals("amy@example.com", auth.currentUser.value?.email)
        assertFalse(user.isLifetime)
        assertEquals("amy@example.com", auth.refreshUserProfile().getOrThrow().email)

        // Card redemption fails with the server's payment required message, and the lifetime flag
        // stays off.
        assertTrue(auth.redeemCard("CARD-1").exceptionOrNull()!!.message!!.contains("payment required"))
        assertFalse(auth.isLifetimeUnlocked.value)

        // Logout clears both the user and the stored token.
        auth.logout()
        assertNull(auth.currentUser.value)
        assertNull(auth.getAuthToken())
    }

    @Test
    fun updateCheckReportsNewerLatestAndFailure() = runBlocking {
        val updates = AppUpdateManager.getInstance(TestEnv.context)
        val update = updates.checkForUpdates().getOrThrow()
        assertNotNull(update)
        assertEquals("0.1.3", update!!.latestVersionName)
        var progress = 0f
        assertTrue(updates.downloadAndInstall(update) { progress = it }.isSuccess)
        // The progress callback ends at 1f.
        assertEquals(1f, progress)

        stub.latestVersionCode = 3
        // Once the server advertises code 3, the check succeeds with null, meaning no newer
        // version.
        assertNull(updates.checkForUpdates().getOrThrow())

        stub.stop()
        // With the server gone, the check fails rather than returning null.
        assertTrue(updates.checkForUpdates().isFailure)
    }
}
