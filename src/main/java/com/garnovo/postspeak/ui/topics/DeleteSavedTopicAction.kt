/*
 * Binds one saved topic to a no-argument callback that asks the view model to delete it.
 */
package com.garnovo.postspeak.ui.topics

import com.garnovo.postspeak.data.entity.SavedTopicEntity

internal class DeleteSavedTopicAction(
    private val viewModel: TopicsViewModel,
    private val item: SavedTopicEntity
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteTopic(item)
    }
}
