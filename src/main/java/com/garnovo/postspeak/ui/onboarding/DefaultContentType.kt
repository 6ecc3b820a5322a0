package com.garnovo.postspeak.ui.onboarding

// Default content type for list items: none.
object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Always null, so every item gets the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
