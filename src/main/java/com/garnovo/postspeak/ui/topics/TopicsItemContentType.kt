package com.garnovo.postspeak.ui.topics

import com.garnovo.postspeak.data.entity.SavedTopicEntity


// Maps a lazy list index to the content type of the topic at that position.
internal class TopicsItemContentType(private val contentType: (SavedTopicEntity) -> Any?, private val items: List<SavedTopicEntity>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Items must be the same list the lazy list counts, or indexing throws.
        return contentType.invoke(items[index])
    }
}
