/*
 * Binds one saved topic to a no-argument callback that hands its title to the selection handler.
 */
package com.garnovo.postspeak.ui.topics

import com.garnovo.postspeak.data.entity.SavedTopicEntity

internal class SelectSavedTopicAction(
    private val onSelectTopic: (String) -> Unit,
    private val item: SavedTopicEntity
) : () -> Unit {
    override fun invoke() {
        onSelectTopic(item.title)
    }
}
