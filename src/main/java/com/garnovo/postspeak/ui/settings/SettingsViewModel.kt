/*
 * Keeps the app's settings readable as StateFlows while also storing them through a
 * SettingsManager. Each flow starts from the stored value when the view model is built. Each
 * update method writes the value to the manager first and then to the matching flow, so anything
 * collecting a flow sees a value that has already been stored. The flows change only through these
 * methods. Switching the app language also applies the locale through AppCompat, and the custom
 * provider fields are cleaned before they are saved.
 */
package com.garnovo.postspeak.ui.settings

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.AndroidViewModel
import com.garnovo.postspeak.service.SettingsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Extends AndroidViewModel, so one instance outlives configuration changes and holds the
 * Application, never an Activity.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Exposes the Application itself to callers that need a context.
     */
    val context = application

    /**
     * Every read and write of a stored setting in this class goes through this one manager.
     */
    private val settingsManager = SettingsManager(application)

    /**
     * Read once here. A later change to the stored value made through another path does not reach
     * this flow.
     */
    private val _targetLanguage = MutableStateFlow(settingsManager.targetLanguage)
    val targetLanguage: StateFlow<String> = _targetLanguage.asStateFlow()

    private val _nativeLanguage = MutableStateFlow(settingsManager.nativeLanguage)
    val nativeLanguage: StateFlow<String> = _nativeLanguage.asStateFlow()

    private val _appLanguage = MutableStateFlow(settingsManager.appLanguage)
    val appLanguage: StateFlow<String> = _appLanguage.asStateFlow()

    private val _workerServerRegion = MutableStateFlow(settingsManager.workerServerRegion)
    val workerServerRegion: StateFlow<String> = _workerServerRegion.asStateFlow()

    private val _useCustomProvider = MutableStateFlow(settingsManager.useCustomProvider)
    val useCustomProvider: StateFlow<Boolean> = _useCustomProvider.asStateFlow()

    private val _customApiUrl = MutableStateFlow(settingsManager.customApiUrl)
    val customApiUrl: StateFlow<String> = _customApiUrl.asStateFlow()

    private val _customApiKey = MutableStateFlow(settingsManager.customApiKey)
    val customApiKey: StateFlow<String> = _customApiKey.asStateFlow()

    private val _customModelName = MutableStateFlow(settingsManager.customModelName)
    val customModelName: StateFlow<String> = _customModelName.asStateFlow()

    /**
     * Both languages are always stored together, even when only one of them changed.
     */
    fun updateLanguages(target: String, native: String) {
        settingsManager.targetLanguage = target
        settingsManager.nativeLanguage = native
        _targetLanguage.value = target
        _nativeLanguage.value = native
    }

    /**
     * The code is stored as given, even when it is neither of the two recognised tags. For
     * example, "fr" is saved as "fr" but applies the empty locale list.
     */
    fun updateAppLanguage(languageCode: String) {
        settingsManager.appLanguage = languageCode
        _appLanguage.value = languageCode

        // Any other code falls back to the system locale
        val appLocale = when {
            languageCode == "en" -> LocaleListCompat.forLanguageTags("en")
            languageCode == "zh-Hans" -> LocaleListCompat.forLanguageTags("zh-Hans")
            else -> LocaleListCompat.getEmptyLocaleList()
        }
        // An empty list clears the app-specific locale instead of setting one.
        AppCompatDelegate.setApplicationLocales(appLocale)
    }

    fun updateServerRegion(region: String) {
        settingsManager.workerServerRegion = region
        _workerServerRegion.value = region
    }

    fun setUseCustomProvider(useCustom: Boolean) {
        settingsManager.useCustomProvider = useCustom
        _useCustomProvider.value = useCustom
    }

    /**
     * Each field is trimmed, and then any carriage return or line feed left inside it is removed.
     * For example, "  abc\r\ndef  " is trimmed to "abc\r\ndef" and then becomes "abcdef". The
     * three values are saved even when they are empty.
     */
    fun updateCustomProvider(url: String, key: String, model: String) {
        val cleanUrl = url.trim().replace("\r", "").replace("\n", "")
        val cleanKey = key.trim().replace("\r", "").replace("\n", "")
        val cleanModel = model.trim().replace("\r", "").replace("\n", "")
        
        // The cleaned values, not the raw input, are what both the manager and the flows receive.
        settingsManager.customApiUrl = cleanUrl
        settingsManager.customApiKey = cleanKey
        settingsManager.customModelName = cleanModel
        _customApiUrl.value = cleanUrl
        _customApiKey.value = cleanKey
        _customModelName.value = cleanModel
    }
}
