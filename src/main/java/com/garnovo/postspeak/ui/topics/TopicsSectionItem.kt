/*
 * Renders the suggested-topics section inside a lazy list. It first maps either the stored
 * adaptive topics or the view model's built-in topics into TopicItemData, then shows a header with
 * the entry count and one AdaptiveTopicCard per entry. Selecting a card reports only its title
 * through onSelectTopic, while dismissing one goes back to the view model by id. Because
 * adaptiveTopics.value is read during composition, changes to that State recompose the section.
 */
package com.garnovo.postspeak.ui.topics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.garnovo.postspeak.data.entity.AdaptiveTopicEntity
import com.garnovo.postspeak.ui.theme.textNavyDark
import com.garnovo.postspeak.ui.theme.textSecondary

@Composable
internal fun LazyItemScope.TopicsSectionItem(
    viewModel: TopicsViewModel,
    adaptiveTopics: State<List<AdaptiveTopicEntity>>,
    onSelectTopic: (String) -> Unit
) {
    // Adaptive topics when there are any, otherwise the built-in topics minus the first one
    val list = if (adaptiveTopics.value.isNotEmpty()) {
        // Adaptive entries keep their own id and pass languageFocusJson through parseFocusList.
        adaptiveTopics.value.map { topic ->
            TopicItemData(topic.id, topic.title, topic.promptContent, topic.mode,
                topic.reason, parseFocusList(topic.languageFocusJson))
        }
    } else {
        // Built-in entries use their title as the id, so dismissTopic receives the title for them.
        viewModel.getBuiltInTopics().drop(1).map { topic ->
            TopicItemData(topic.title, topic.title, topic.prompt, topic.mode,
                topic.reason, topic.languageFocus)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Suggested for You",
                color = textNavyDark,
                fontWeight = FontWeight.Bold,
                fontSize = 19.sp
            )
            // The count is taken after the drop, so three built-in topics show as two.
            Text(
                stringResource(R.string.topics_available, list.size),
                color = textSecondary,
                fontSize = 13.sp
            )
        }
        // Each card gets its own lambdas that capture that entry's title and id.
        list.forEach { topic ->
            AdaptiveTopicCard(
                topic,
                { onSelectTopic(topic.title) },
                { viewModel.dismissTopic(topic.id) }
            )
        }
    }
}
