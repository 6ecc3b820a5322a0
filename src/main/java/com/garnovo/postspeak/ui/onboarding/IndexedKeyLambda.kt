package com.garnovo.postspeak.ui.onboarding

// Maps a list index to the key of the item at that index.
class IndexedKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * Calls key on the item at index. An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
