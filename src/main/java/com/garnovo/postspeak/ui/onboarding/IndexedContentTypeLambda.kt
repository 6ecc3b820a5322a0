package com.garnovo.postspeak.ui.onboarding

// Maps a list index to the content type of the item at that index.
class IndexedContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Calls contentType on the item at index. An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
