package com.garnovo.postspeak.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.garnovo.postspeak.MainActivity
import com.garnovo.postspeak.TestEnv
import com.garnovo.postspeak.TestEnv.clickInList
import com.garnovo.postspeak.TestEnv.waitForText
import com.garnovo.postspeak.TestEnv.waitUntilReal
import com.garnovo.postspeak.data.repository.PracticeRepository
import com.garnovo.postspeak.service.MainlandAuthManager
import com.garnovo.postspeak.service.SettingsManager
import com.garnovo.postspeak.stubs.WorkerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val stub = WorkerStub()
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestEnv.stubRule(stub) {
        SettingsManager(TestEnv.context).hasCompletedOnboarding = true
        // runBlocking is needed because the rule's setup is not a coroutine. This one take, with
        // the codes en and zh-Hans, is what clearingTakesEmptiesHistory sees as "1 takes stored".
        runBlocking { PracticeRepository(TestEnv.context).saveSessionWithCorrections("we was happy", 4, null, null, "en", "zh-Hans", emptyList()) }
    }).around(composeRule)

    @After fun tearDown() { stub.stop(); TestEnv.resetSingletons() }

    private fun openSettings() = composeRule.onNodeWithText("Settings").performClick()

    @Test
    fun appLanguageChineseIsStoredAndApplied() {
        openSettings()
        composeRule.clickInList("App language")
        composeRule.onNodeWithText("简体中文").performClick()
        assertEquals("zh-Hans", SettingsManager(TestEnv.context).appLanguage)
        // The choice goes both to the stored setting and to AppCompatDelegate's application
        // locales, as the same tag.
        assertEquals("zh-Hans", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The system applies the app's locale on recreation; under Robolectric the test does.
        RuntimeEnvironment.setQualifiers("+zh")
        composeRule.activityRule.scenario.recreate()
        // "设置" and "首页" are the Chinese Settings and Home labels of the recreated activity.
        composeRule.waitForText("设置", 10_000)
        composeRule.onNodeWithText("首页").assertExists()
    }

    @Test
    fun bothLanguagesAreChangedAndStored() {
        openSettings()
        // The entry is labelled with the current learning language; after the change it reads
        // Español, which the last assertion checks.
        composeRule.clickInList("Learning English")
        composeRule.onNodeWithText("Learning language").performClick()
        composeRule.onNodeWithText("Español").performClick()
        composeRule.onNodeWithText("Explanation language").performClick()
        composeRule.onNodeWithText("English").performClick()
        val settings = SettingsManager(TestEnv.context)
        assertEquals("es", settings.targetLanguage)
        assertEquals("en", settings.nativeLanguage)
        composeRule.onNodeWithText("Español").assertExists()
    }

    @Test
    fun signInWithTheLoggedCodeThenSignOut() {
        openSettings()
        composeRule.clickInList("Sign in with email")
        composeRule.onNodeWithText("发送验证码").performClick()
        composeRule.onNodeWithText("请输入邮箱。").assertExists()
        composeRule.onNodeWithText("邮箱").performTextReplacement("amy@example.com")
        composeRule.onNodeWithText("发送验证码").performClick()
        composeRule.waitUntilReal(10_000) { stub.codeFor("amy@example.com") != null }
        composeRule.onNodeWithText("验证码").performTextReplacement(stub.codeFor("amy@example.com")!!)
        composeRule.onNodeWithText("登录").performClick()
        composeRule.waitForText("Signed in: amy@example.com", 10_000)

        composeRule.onNodeWithText("Your account").performClick()
        composeRule.onNodeWithText("退出登录").performClick()
        composeRule.waitForText("Not signed in", 10_000)
    }

    @Test
    fun aRedeemedCardIsRefusedAndUnlocksNothing() {
        val auth = MainlandAuthManager.getInstance(TestEnv.context)
        runBlocking {
            auth.sendEmailCode("amy@example.com")
            auth.verifyEmailCode("amy@example.com", stub.codeFor("amy@example.com")!!)
        }
        openSettings()
        composeRule.clickInList("Redeem")
        composeRule.onNodeWithText("Card key").performTextReplacement("card-1")
        composeRule.onNodeWithText("Redeem").performClick()
        composeRule.waitForText("Card CARD-1 was not accepted: payment required", 10_000)
        assertFalse(auth.isLifetimeUnlocked.value)
    }

    @Test
    fun regionGlobalChangesTheServiceAddress() {
        // Drops any stored global address so that choosing Global must yield the built-in
        // SettingsManager.GLOBAL_WORKER_URL.
        TestEnv.context.getSharedPreferences("postspeak_settings", 0).edit().remove("worker_url_global").commit()
        openSettings()
        composeRule.clickInList("AI review")
        composeRule.clickInList("全球 (Global)")
        assertEquals(SettingsManager.GLOBAL_WORKER_URL, SettingsManager(TestEnv.context).currentWorkerBaseURL)
    }

    @Test
    fun theCustomProviderAsksForTheUnlock() {
        openSettings()
        composeRule.clickInList("AI review")
        composeRule.clickInList("Custom provider")
        // Without the lifetime unlock the choice is not stored, and the screen offers to redeem a
        // card instead.
        assertFalse(SettingsManager(TestEnv.context).useCustomProvider)
        composeRule.onNodeWithText("Redeem a card").assertExists()
    }

    @Test
    fun clearingTakesEmptiesHistory() {
        openSettings()
        composeRule.clickInList("Data & privacy")
        composeRule.waitForText("1 takes stored", 10_000)
        composeRule.clickInList("Clear all takes")
        composeRule.onNodeWithText("Delete").performClick()
        composeRule.waitForText("0 takes stored", 10_000)
        composeRule.onNodeWithText("Home").performClick()
        composeRule.onNodeWithText("Settings").performClick()
        composeRule.onNodeWithText("History").performClick()
        composeRule.onNodeWithText("No takes yet").assertExists()
    }

    @Test
    fun checkForUpdatesShowsTheNewerVersion() {
        openSettings()
        composeRule.clickInList("Check for updates")
        composeRule.waitForText("发现新版本: v0.1.3", 10_000)
        composeRule.onNodeWithText("Version 0.1.3: faster reviews.").assertExists()
    }
}

@RunWith(RobolectricTestRunner::class)
class CustomProviderSettingsTest {
    private val stub = WorkerStub()
    private val composeRule = createAndroidComposeRule<MainActivity>()

    // The lifetime unlock is set by the test alone.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(TestEnv.stubRule(stub) {
        SettingsManager(TestEnv.context).hasCompletedOnboarding = true
        TestEnv.unlockLifetime()
    }).around(composeRule)

    @After fun tearDown() { stub.stop(); TestEnv.resetSingletons() }

    @Test
    fun withTheUnlockTheProviderIsSavedWithoutLineBreaks() {
        composeRule.onNodeWithText("Settings").performClick()
        composeRule.clickInList("AI review")
        composeRule.clickInList("Custom provider")
        // Scrolls the form to Save settings first, so the fields and the button are composed
        // before any text is entered.
        composeRule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Save settings"))
        // Each value carries stray whitespace: a leading space and a trailing newline on the URL,
        // CR LF inside the key, and a trailing newline on the model name. The saved values must
        // come back trimmed, e.g. "sk-\r\n123" as "sk-123".
        composeRule.onNodeWithText("API URL").performTextReplacement(" ${stub.baseUrl}\n")
        composeRule.onNodeWithText("API key").performTextReplacement("sk-\r\n123")
        composeRule.onNodeWithText("Model name").performTextReplacement("model\n")
        composeRule.onNodeWithText("Save settings").performClick()
        val settings = SettingsManager(TestEnv.context)
        assertEquals(true, settings.useCustomProvider)
        assertEquals(stub.baseUrl, settings.customApiUrl)
        assertEquals("sk-123", settings.customApiKey)
        assertEquals("model", settings.customModelName)
    }
}
