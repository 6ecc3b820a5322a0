package com.garnovo.postspeak.core

object AppConfig {
    // (code, display name), in the order the language pickers show them.
    val SUPPORTED_LANGUAGES = listOf(
        "en" to "English",
        "zh-Hans" to "中文 (简体)",
        "zh-Hant" to "中文 (繁體)",
        "es" to "Español",
        "fr" to "Français",
        "ja" to "日本語",
    )
}
