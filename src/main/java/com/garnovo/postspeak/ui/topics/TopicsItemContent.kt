/*
 * Draws one row of a lazy list of saved topics: the row's index picks the topic from the held
 * list. Tapping the card passes that topic to onSelectTopic, and the trailing icon button sends it
 * to viewModel.deleteTopic. The list must be the one the caller's indices refer to, so that each
 * index maps to the right topic.
 */
package com.garnovo.postspeak.ui.topics

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnovo.postspeak.data.entity.SavedTopicEntity
import com.garnovo.postspeak.ui.theme.cardBackground
import com.garnovo.postspeak.ui.theme.cardStroke
import com.garnovo.postspeak.ui.theme.textNavyDark
import com.garnovo.postspeak.ui.theme.textSecondary

// Renders one saved topic as a clickable card with a delete button.
internal class TopicsItemContent(
    private val items: List<SavedTopicEntity>,
    private val onSelectTopic: (SavedTopicEntity) -> Unit,
    private val viewModel: TopicsViewModel
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index at or past its size makes this lookup throw
        // IndexOutOfBoundsException.
        val topic = items[index]
        val colors = CardDefaults.cardColors(containerColor = cardBackground)
        val shape = RoundedCornerShape(14.dp)
        val elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)

        // The outline comes from the border modifier with the same 14.dp radius as shape, and the
        // Card's own border parameter is null, so only that one outline is drawn.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelectTopic(topic) }
                .border(1.dp, cardStroke, RoundedCornerShape(14.dp)),
            shape = shape,
            colors = colors,
            elevation = elevation,
            border = null
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all the row width the icon button does not
                // take, so long titles wrap or clip while the button stays at the right edge.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        text = topic.title,
                        color = textNavyDark,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(4.dp))
                    // The prompt is cut to two lines, so a long prompt does not make one card much
                    // taller than the others.
                    Text(
                        text = topic.promptContent,
                        color = textSecondary,
                        fontSize = 13.sp,
                        maxLines = 2
                    )
                }
                // The IconButton handles its own tap, so deleting a topic does not also fire the
                // card's clickable and select that topic.
                IconButton(
                    onClick = { viewModel.deleteTopic(topic) }
                ) {
                    Icon(imageVector = Icons.Default.Delete, contentDescription = null)
                }
            }
        }
    }
}
