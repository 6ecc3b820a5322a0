package com.garnovo.postspeak.service

/**
 * The first take's habit: title and prompt in the explanation (native) language, sentence starters
 * in the learning (target) language; English where a language has none.
 */
object FirstSpeakingHabitProvider {
    private val titles = mapOf(
        "en" to ("Talk about one thing from today" to "Pick one small thing from today, something you did, noticed or felt, and speak about it for a minute or two."),
        "zh-Hans" to ("说说今天的一件事" to "选一件今天的小事，你做过、注意到或感受到的，说一两分钟。"),
        "zh-Hant" to ("說說今天的一件事" to "選一件今天的小事，你做過、注意到或感受到的，說一兩分鐘。"),
    )

    private val scaffolds = mapOf(
        "en" to listOf("Today I…", "What surprised me was…", "I think that…"),
        "zh-Hans" to listOf("今天我……", "让我意外的是……", "我觉得……"),
        "zh-Hant" to listOf("今天我……", "讓我意外的是……", "我覺得……"),
        "es" to listOf("Hoy yo…", "Lo que me sorprendió fue…", "Creo que…"),
        "fr" to listOf("Aujourd'hui, j'ai…", "Ce qui m'a surpris, c'est…", "Je pense que…"),
        "ja" to listOf("今日は…", "意外だったのは…", "私は…と思います"),
    )

    fun getHabit(target: String, native: String): FirstSpeakingHabit {
        val (title, prompt) = titles[native] ?: titles.getValue("en")
        return FirstSpeakingHabit(title, prompt, scaffolds[target] ?: scaffolds.getValue("en"))
    }
}
