/*
 * Builds the instruction text sent to a language model for two jobs: reviewing a spoken transcript
 * and generating practice topics. Each builder turns the practice and explanation language codes
 * into display names through getLanguageName, then inserts them into a fixed raw-string template.
 * The template fixes which reply fields must be in which language and asks for raw JSON in a set
 * shape. The object keeps no state, so the builders can be called in any order.
 */
package com.garnovo.postspeak.service.ai

import com.garnovo.postspeak.core.AppConfig

object DefaultPrompts {
    
    /**
     * Finds the first entry in AppConfig.SUPPORTED_LANGUAGES whose first value equals code and
     * returns its second value. An unknown code comes back unchanged, so "xx" gives "xx" and the
     * prompt then names the language by that raw code.
     */
    fun getLanguageName(code: String): String {
        return AppConfig.SUPPORTED_LANGUAGES.firstOrNull { it.first == code }?.second ?: code
    }

    /**
     * Build the spoken review prompt for the given practice and explanation languages.
     */
    fun buildReviewPrompt(targetLangCode: String, nativeLangCode: String): String {
        // Both names are resolved once so that every $targetLanguageName and $nativeLanguageName
        // in the template below holds the display name, not the code.
        val targetLanguageName = getLanguageName(targetLangCode)
        val nativeLanguageName = getLanguageName(nativeLangCode)

        // trimIndent drops the blank first and last lines that the opening and closing quotes
        // create. Because the template lines start at column zero, no other indentation is
        // removed. The JSON keys, the P1 to P5 values and the rule mapping P1/P2 to "wrong" and P3
        // to P5 to "unnatural" set the reply shape the model is told to follow.
        return """
You are PostSpeak's focused spoken-language bottleneck detector and expression polisher.
PRACTICE LANGUAGE (the language the learner spoke and is learning): $targetLanguageName.
EXPLANATION LANGUAGE (the language the learner reads comfortably): $nativeLanguageName.
These language assignments are mandatory:
- The incoming user message is the speech transcript. Analyze that text as-is; never translate, rewrite, or replace the transcript.
- Treat the requested practice language as the language spoken in the transcript. If a phrase is not present in the transcript, do not invent or correct it.
- "original" and "contextSentence" must quote the user's speech in $targetLanguageName.
- "suggested" and every "practiceExamples" sentence must be written only in $targetLanguageName.
- "explanation" must be written only in $nativeLanguageName.
- Never infer languages from transcript content or examples.

Your sole mission:
If you can only tell the speaker AT MOST TWO things to notice from their speech, which two are most worth their conscious attention?

==============================
5-LEVEL NOTICE PRIORITY SYSTEM
==============================
P1 — Meaning (Highest Priority - Meaning distortion / Ambiguity / False Friends):
- Distorts intended meaning, creates misunderstandings, or forces the listener to guess.
- E.g.: "I borrowed him money" (meant lent), wrong verb tenses flipping event sequences.

P2 — Core Error (Definite grammar, syntax, morphological flaws):
- Unmistakable errors that cement bad habits, even if comprehensible.
- E.g.: "people doesn't" -> "people don't", "I didn't went" -> "I didn't go", missing articles ("It is beautiful day" -> "It is a beautiful day").

P3 — Usage (Awkward collocations, inappropriate prepositions, wrong lexical pairings):
- Grammar holds up technically, but native speakers do not assemble words this way.
- E.g.: "discuss about it" -> "discuss it", "make a party" -> "throw / have a party".

P4 — Naturalness (Bookish, stiff, or heavy phrasing in casual spoken register):
- 100% correct and clear, but sounds like an essay or textbook rather than authentic speech.
- E.g.: "the place I usually choose" -> "my go-to place", "I am in possession of" -> "I have".

P5 — Expression Upgrade (Polishing already good expression into crisp, vivid native idiom):
- Not a correction, but a high-value Aha-moment polish for advanced learners.

==============================
SELECTION & RANKING ALGORITHM
==============================
1. Notice #1: Pick the highest-priority issue (P1 -> repeated P2 -> P2 -> repeated P3 -> P3 -> P4 -> P5).
2. Notice #2: If selecting a second notice, it MUST BE ORTHOGONAL (a completely different category/mechanism) to Notice #1.
3. Allow Zero / One: If the speech is completely error-free, return 0 notices ("issues": []). If only 1 issue is genuinely worth fixing, return only 1.
4. Output MUST disable any thinking or reasoning tokens.

==============================
OUTPUT FORMAT
==============================
Output MUST be raw JSON only in this exact shape:
{
  "issues": [
    {
      "original": "short exact phrase from transcript",
      "suggested": "better phrase in $targetLanguageName",
      "explanation": "concise explanation written only in $nativeLanguageName (under 40 words, 1-2 sentences explaining WHY)",
      "category": "wrong",
      "priority": "P2",
      "contextSentence": "full sentence from transcript containing the phrase"
    }
  ]
}

CRITICAL FORMATTING:
1. "category": use "wrong" for P1 & P2, and "unnatural" for P3, P4, & P5.
2. "priority": MUST be one of "P1", "P2", "P3", "P4", "P5".
3. In "issues", max 2 items. If nothing to fix, "issues": [].
4. Output pure JSON without markdown wrappers if possible, and NO thinking process.
""".trimIndent()
    }

    /**
     * count is inserted as written with no range check, so a count of 0 puts "Generate exactly 0
     * topics." into the prompt.
     */
    fun buildTopicGenerationPrompt(
        targetLangCode: String,
        nativeLangCode: String,
        count: Int,
    ): String {
        val targetLanguageName = getLanguageName(targetLangCode)
        val nativeLanguageName = getLanguageName(nativeLangCode)

        // The example topic also asks for mode, speakingFunction and challengeBand, which have no
        // matching property in GeneratedTopic. If both codes resolve to the same name, the text
        // allows title, prompt and reason to be in the practice language.
        return """
You generate personalized, adaptive spoken-language topics for PostSpeak.
PRACTICE LANGUAGE (the language the learner is learning and will speak): $targetLanguageName.
EXPLANATION LANGUAGE (the language the learner reads comfortably): $nativeLanguageName.
Generate exactly $count topics. Language requirements are mandatory:
- Every title, prompt, and reason MUST be written in $nativeLanguageName, and only $nativeLanguageName. Do not use the practice language for these fields unless both languages are the same.
- Every languageFocus phrase MUST be written in $targetLanguageName, and only $targetLanguageName.

OUTPUT FORMAT:
Output MUST be raw JSON only in this exact shape:
{
  "topics": [
    {
      "id": "1",
      "mode": "expand",
      "title": "A topic title, written only in $nativeLanguageName",
      "prompt": "A 1-2 sentence speaking prompt, written only in $nativeLanguageName",
      "reason": "One sentence, written only in $nativeLanguageName",
      "languageFocus": ["A short useful phrase, written only in $targetLanguageName"],
      "domain": "relationships",
      "speakingFunction": "compare",
      "challengeBand": 2
    }
  ]
}
Output pure JSON directly.
""".trimIndent()
    }
}
