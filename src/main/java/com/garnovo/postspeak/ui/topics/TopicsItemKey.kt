package com.garnovo.postspeak.ui.topics

import com.garnovo.postspeak.data.entity.SavedTopicEntity


// Maps a lazy list index to the key of the topic at that position.
internal class TopicsItemKey(private val key: Function1<SavedTopicEntity, Any>, private val items: List<SavedTopicEntity>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Index must lie within items; lazy lists reject duplicate keys from key.
        return key.invoke(items[index])
    }
}
