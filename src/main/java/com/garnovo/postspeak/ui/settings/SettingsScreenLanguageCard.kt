/*
 * Shows the app language row, naming the current language in its subtitle, and opens the language
 * dialog by setting a shared flag instead of navigating.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.garnovo.postspeak.R

@Composable
internal fun SettingsScreenLanguageCard(
    currentAppLanguage: State<String>,
    showLanguageDialog: MutableState<Boolean>
) {
    // Only the exact tags "en" and "zh-Hans" get their own names; any other value, such as "fr" or
    // "zh-Hant", is shown as the system default.
    val currentLanguageName = when (currentAppLanguage.value) {
        "en" -> stringResource(R.string.settings_lang_en)
        "zh-Hans" -> stringResource(R.string.settings_lang_zh_hans)
        else -> stringResource(R.string.settings_lang_system_default)
    }
    // The tap only sets showLanguageDialog to true and never clears it, so whoever shows the
    // dialog must reset it to false.
    SettingsNavigationCard(
        icon = Icons.Default.Translate,
        title = stringResource(R.string.settings_app_language),
        subtitle = currentLanguageName,
        onClick = { showLanguageDialog.value = true }
    )
}
