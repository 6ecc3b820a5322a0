/*
 * Passes the bound session to the selection callback when invoked, so the caller decides what
 * selecting it does.
 */
package com.garnovo.postspeak.ui.history

import com.garnovo.postspeak.data.dao.PracticeSessionWithCorrections

class SelectSessionAction(
    private val onSelectSession: Function1<PracticeSessionWithCorrections, Unit>,
    private val item: PracticeSessionWithCorrections,
) : Function0<Unit> {
    override fun invoke(): Unit {
        onSelectSession(item);
    }
}
