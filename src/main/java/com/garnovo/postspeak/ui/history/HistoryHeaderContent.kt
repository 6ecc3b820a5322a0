/*
 * Renders the history list's header as a lazy-list item: a title and a take count, with 10dp of
 * space above and 4dp below. The count is read from the sessions State each time Content runs, so
 * a change to that State recomposes the header with the new number. SpaceBetween keeps the title
 * at the left edge and the count at the right.
 */
package com.garnovo.postspeak.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnovo.postspeak.R
import com.garnovo.postspeak.data.dao.PracticeSessionWithCorrections
import com.garnovo.postspeak.ui.theme.textMuted
import com.garnovo.postspeak.ui.theme.textNavyDark

class HistoryHeaderContent(
    private val sessions: State<List<PracticeSessionWithCorrections>>,
) {
    // Title row with the number of recorded takes on the right
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.history_title),
                color = textNavyDark,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = if (sessions.value.size == 1) {
                    stringResource(R.string.history_takes_count_single)
                } else {
                    stringResource(R.string.history_takes_count, sessions.value.size)
                },
                color = textMuted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(4.dp))
    }
}
