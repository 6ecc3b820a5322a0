/*
 * Draws the topics screen as one scrolling list: a header with a refresh control, an optional
 * generation error, the suggested-topics section, the user's own topics with an add button, and a
 * trailing spacer, with an add dialog drawn over it. All state comes from TopicsViewModel flows
 * collected with the lifecycle. Taps go back either to the view model (manual refresh, adding a
 * topic) or to onSelectTopic, which receives a topic's title. AdaptiveTopicCard draws one
 * suggestion with its select and dismiss actions, and parseFocusList turns a stored JSON array of
 * phrases into a list.
 */
package com.garnovo.postspeak.ui.topics

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnovo.postspeak.R
import com.garnovo.postspeak.data.entity.SavedTopicEntity
import com.garnovo.postspeak.ui.theme.brandBlue
import com.garnovo.postspeak.ui.theme.cardBackground
import com.garnovo.postspeak.ui.theme.cardStroke
import com.garnovo.postspeak.ui.theme.noticeRed
import com.garnovo.postspeak.ui.theme.textNavyDark
import com.garnovo.postspeak.ui.theme.textSecondary
import org.json.JSONArray

@Composable
fun TopicsScreen(
    viewModel: TopicsViewModel,
    onSelectTopic: (String) -> Unit
) {
    // Kept as a State rather than unwrapped with by, so this body never reads its value. It is
    // handed whole to TopicsSectionItem, so a change in suggestions alone does not make this body
    // read anything new.
    val adaptiveTopics = viewModel.adaptiveTopics.collectAsStateWithLifecycle()
    val customTopics by viewModel.customTopics.collectAsStateWithLifecycle()
    val isRefreshing by viewModel.isRefreshing.collectAsStateWithLifecycle()
    val topicGenerationError by viewModel.topicGenerationError.collectAsStateWithLifecycle()
    // Remembered outside the list, so the open flag survives scrolling and recomposition. It is
    // set only by the add button and cleared by save, cancel or dismiss.
    var showAddDialog by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.topics_title), color = textNavyDark, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.topics_subtitle), color = textSecondary, fontSize = 14.sp)
                }
                // While a refresh runs, the spinner takes the button's place, so no second manual
                // refresh can be started from here until isRefreshing goes false.
                if (isRefreshing) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = brandBlue)
                } else {
                    IconButton(onClick = { viewModel.refreshTopicsManually() }) {
                        Icon(Icons.Default.Refresh, stringResource(R.string.topics_refresh), tint = brandBlue)
                    }
                }
            }
        }
        // The error row exists only while topicGenerationError is non-null, and it sits between
        // the header and the suggestions.
        topicGenerationError?.let { error -> item { Text(error, color = noticeRed, fontSize = 13.sp) } }
        item { TopicsSectionItem(viewModel, adaptiveTopics, onSelectTopic) }
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.topics_custom_section),
                    color = textNavyDark,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = { showAddDialog = true }) { Text(stringResource(R.string.topics_add_topic)) }
            }
        }
        // One read of the list serves the count, the keys and the rows.
        val topics = customTopics
        // Built once per composition and called with the item scope and index for each row. Each
        // row's select passes the topic's title, not its id, to onSelectTopic.
        val customContent = TopicsItemContent(topics, { onSelectTopic(it.title) }, viewModel)
        // The key function is given each SavedTopicEntity's id, and the content type starts from
        // TopicsDefaultContentType. Both are built from the same list read that gives the count.
        items(
            topics.size,
            key = TopicsItemKey({ topic: SavedTopicEntity -> topic.id }, topics),
            contentType = TopicsItemContentType(TopicsDefaultContentType, topics)
        ) { index -> customContent(this, index) }
        item { Spacer(Modifier.size(20.dp)) }
    }

    // Drawn outside the LazyColumn, so it is not tied to any list row. Because title and prompt
    // are remembered inside this if, they leave the composition when the dialog closes, and each
    // opening starts with empty fields.
    if (showAddDialog) {
        var title by remember { mutableStateOf("") }
        var prompt by remember { mutableStateOf("") }
        // Save stays disabled until the prompt has a non-space character; the title may be left
        // blank.
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.addCustomTopic(title, prompt)
                        showAddDialog = false
                    },
                    enabled = prompt.isNotBlank()
                ) { Text(stringResource(R.string.topics_save)) }
            },
            dismissButton = {
                TextButton(onClick = { showAddDialog = false }) { Text(stringResource(R.string.topics_cancel)) }
            },
            title = { Text(stringResource(R.string.topics_add_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The title is a single line, while the prompt field may wrap across lines.
                    OutlinedTextField(title, { title = it }, label = { Text(stringResource(R.string.topics_topic_title_label)) }, singleLine = true)
                    OutlinedTextField(prompt, { prompt = it }, label = { Text(stringResource(R.string.topics_topic_prompt_label)) })
                }
            }
        )
    }
}

/** A suggested topic: mode badge, title, prompt, reason, and "not for me". */
@Composable
internal fun AdaptiveTopicCard(topic: TopicItemData, onSelect: () -> Unit, onDismiss: () -> Unit) {
    // The whole card is clickable and selects the topic. The border uses the same 14 dp rounded
    // shape as the card, so the outline matches its corners.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect).border(1.dp, cardStroke, RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackground)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ModeBadge(topic.mode)
            Text(topic.title, color = textNavyDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(topic.prompt, color = textSecondary, fontSize = 13.sp)
            // The reason line and the focus line are left out when empty, so a card with neither
            // shows only the badge, title, prompt and the dismiss button.
            if (topic.reason.isNotBlank()) Text(topic.reason, color = brandBlue, fontSize = 12.sp)
            if (topic.languageFocus.isNotEmpty()) Text(topic.languageFocus.joinToString(" · "), color = textSecondary, fontSize = 12.sp)
            // The dismiss button sits inside the card, and its click goes to onDismiss rather than
            // onSelect.
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.topics_not_for_me), color = textSecondary) }
        }
    }
}

/** The languageFocus phrases stored as a JSON array; none when it does not parse. */
internal fun parseFocusList(json: String): List<String> = runCatching {
    val array = JSONArray(json)
    List(array.length()) { array.getString(it) }
}.getOrDefault(emptyList())
