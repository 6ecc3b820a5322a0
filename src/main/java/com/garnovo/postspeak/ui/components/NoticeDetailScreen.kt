/*
 * Shows one stored correction on a full screen: the phrase the user said, struck through, above
 * the suggested phrase, then a card of practice sentences. Each sentence row has its own
 * microphone button. The practice sentences are parsed once per correction from a JSON string. If
 * none parse, three sentences built from the suggested phrase are used instead. All navigation and
 * actions go back to the caller through the onBack, onReSpeak and optional onPractice callbacks.
 * Apart from the remembered sentence list and the scroll position, the screen keeps no state of
 * its own.
 */
package com.garnovo.postspeak.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.ui.theme.backgroundSoftBlue
import com.garnovo.postspeak.ui.theme.brandBlue
import com.garnovo.postspeak.ui.theme.noticeGreen
import com.garnovo.postspeak.ui.theme.noticeRed
import com.garnovo.postspeak.ui.theme.textPrimary
import com.garnovo.postspeak.ui.theme.textSecondary
import com.garnovo.postspeak.ui.theme.textTertiary
import org.json.JSONArray

/**
 * Leaving onPractice null drops the play button from the practice header, while onReSpeak is
 * always required because every sentence row uses it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoticeDetailScreen(
    correction: CorrectionEntity,
    onBack: () -> Unit,
    onReSpeak: () -> Unit,
    onPractice: (() -> Unit)? = null
) {
    // System back is routed to the same onBack as the top bar button, so both exits take the
    // caller's path instead of the host's default back handling.
    BackHandler { onBack() }

    // The comparison is exact and case-sensitive, so only the category "wrong" turns the original
    // red; any other value, unknown ones included, gets brandBlue.
    val originalColor = if (correction.category == "wrong") noticeRed else brandBlue
    val betterColor = noticeGreen
    // Examples come from the stored JSON; fall back to generated sentences when none parse
    val practiceExamples = remember(correction) {
        // The list lives outside runCatching, so if parsing fails partway the elements added
        // before the failure are kept. A partly valid array still yields its leading items.
        val list = mutableListOf<String>()
        // Any exception from a malformed string is swallowed here and simply leaves the list short
        // or empty.
        runCatching {
            val jsonArr = JSONArray(correction.practiceExamplesJson)
            for (i in 0 until jsonArr.length()) {
                list.add(jsonArr.getString(i))
            }
        }
        // An empty array such as [] also reaches the fallback, not just a parse failure.
        if (list.isEmpty()) {
            val s = correction.suggested
            // Only the first sentence is capitalized; for suggested "went to" it becomes "Went
            // to." while the other two embed the phrase as stored.
            val capitalized = s.replaceFirstChar { it.uppercase() }
            listOf(
                "$capitalized." ,
                "I noticed that ${correction.suggested} in most situations.",
                "Understanding how to use \"${correction.suggested}\" helps communicate more naturally."
            )
        } else list
    }

    // The Scaffold's inner padding is applied to the Column below so that the scrolling content
    // starts under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Notice Detail",
                        color = textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier
                            .padding(8.dp).size(36.dp)
                            .clip(CircleShape).background(Color.White)
                    ) {
                        // The button shows a plain text character instead of an icon, so it has no
                        // content description.
                        Text("<", color = textPrimary, fontSize = 14.sp)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = backgroundSoftBlue)
            )
        },
        containerColor = backgroundSoftBlue
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Gives a small gap between the top bar and the first card, matching the 12dp gap
            // between the cards.
            Spacer(Modifier.height(8.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("THE NOTICE", color = textTertiary, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
                    Spacer(Modifier.height(14.dp))
                    Text("You said", color = textSecondary, fontSize = 12.sp)
                    Spacer(Modifier.height(2.dp))
                    // The line-through marks the original phrase as the one being replaced, drawn
                    // in the category colour chosen above.
                    Text(correction.original, color = originalColor, fontSize = 20.sp, fontWeight = FontWeight.Bold, style = TextStyle(textDecoration = TextDecoration.LineThrough))
                    Spacer(Modifier.height(12.dp))
                    // A null description makes the arrow decorative for accessibility services.
                    Icon(Icons.Default.ArrowDownward, contentDescription = null, modifier = Modifier.size(16.dp), tint = textSecondary)
                    Spacer(Modifier.height(12.dp))
                    Text("Better", color = textSecondary, fontSize = 12.sp)
                    Spacer(Modifier.height(2.dp))
                    Text(correction.suggested, color = betterColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(12.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
                    ) {
                        // The weight fills the remaining width, pushing the optional play button
                        // to the end of the row.
                        Text(
                            "Practice this",
                            color = textTertiary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f)
                        )
                        // With no onPractice the header is just the label and the row keeps its
                        // height from the text.
                        if (onPractice != null) {
                            IconButton(onClick = onPractice, modifier = Modifier.size(36.dp).background(brandBlue, CircleShape)) {
                                Icon(Icons.Default.PlayArrow, contentDescription = "Practice", tint = Color.White, modifier = Modifier.size(20.dp))
                            }
                        }
                    }
                    // Every row calls the same onReSpeak with no argument, so the caller cannot
                    // tell which sentence's microphone was tapped.
                    practiceExamples.forEach { ex ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(bottom = 12.dp)
                        ) {
                            // Each sentence is shown with a leading space and takes the row width
                            // left over after the 32dp microphone button.
                            Text(" $ex", color = textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                            IconButton(onClick = onReSpeak, modifier = Modifier.size(32.dp)) {
                                Icon(Icons.Default.Mic, contentDescription = "Practice", tint = brandBlue, modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                }
            }
            // Bottom spacing keeps the last practice row clear of the screen edge when scrolled to
            // the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
