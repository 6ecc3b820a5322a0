/*
 * Deletes the bound session when invoked, passing its id and its audio file name to
 * HistoryViewModel.deleteSession.
 */
package com.garnovo.postspeak.ui.history

import com.garnovo.postspeak.data.dao.PracticeSessionWithCorrections

class DeleteSessionAction(
    private val viewModel: HistoryViewModel,
    private val item: PracticeSessionWithCorrections,
) : Function0<Unit> {
    override fun invoke(): Unit {
        viewModel.deleteSession(item.session.id, item.session.audioFileName);
    }
}
