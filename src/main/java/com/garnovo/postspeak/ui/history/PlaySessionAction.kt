/*
 * Toggles playback of the bound session by passing its audio file name to
 * HistoryViewModel.playOrPause.
 */
package com.garnovo.postspeak.ui.history

import com.garnovo.postspeak.data.dao.PracticeSessionWithCorrections

class PlaySessionAction(
    private val viewModel: HistoryViewModel,
    private val item: PracticeSessionWithCorrections,
) : Function0<Unit> {
    override fun invoke(): Unit {
        viewModel.playOrPause(item.session.audioFileName);
    }
}
