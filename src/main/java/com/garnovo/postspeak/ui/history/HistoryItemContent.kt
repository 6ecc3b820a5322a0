/*
 * Renders one history row by index: it looks up the session, works out whether that session's
 * audio is what is playing, and gives the card three click actions bound to that session. Play and
 * delete go through the shared HistoryViewModel, and selection goes to the supplied callback.
 */
package com.garnovo.postspeak.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.garnovo.postspeak.data.dao.PracticeSessionWithCorrections

class HistoryItemContent(
    private val items: List<PracticeSessionWithCorrections>,
    private val onSelectSession: Function1<PracticeSessionWithCorrections, Unit>,
    private val viewModel: HistoryViewModel,
    private val isPlaying: State<Boolean>,
    private val currentlyPlayingPath: State<String?>,
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    // The index must lie within items, or this lookup throws.
    val item = items[index]
    val playingPath = currentlyPlayingPath.value
    val audioFileName = item.session.audioFileName
    // Only the card whose audio file is the one currently playing shows as playing
    val isItemPlaying = isPlaying.value &&
                        playingPath != null &&
                        audioFileName != null &&
                        playingPath.endsWith(audioFileName)
    // Each action is remembered per item, so recomposition reuses the same object until the item
    // or its target changes.
    HistorySessionCard(
        item,
        isItemPlaying,
        remember(onSelectSession, item) { SelectSessionAction(onSelectSession, item) },
        remember(viewModel, item)       { PlaySessionAction(viewModel, item) },
        remember(viewModel, item)       { DeleteSessionAction(viewModel, item) },
    )
  }
}
