/*
 * Renders the home feed as a scrolling column of cards built from the view model's sessions, its
 * playback state and the learner's language pair. With no sessions it offers a first-take card
 * seeded with a speaking habit. Otherwise it shows the first two corrections found across sessions
 * and a then-and-now section with audio playback. Navigation leaves through the callback
 * parameters, while a local nullable selection opens the re-speak dialog when a notice card sets
 * it and closes it when dismissal clears it.
 */
package com.garnovo.postspeak.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.service.FirstSpeakingHabitProvider
import com.garnovo.postspeak.ui.components.ReSpeakDialog
import com.garnovo.postspeak.ui.theme.backgroundSoftBlue
import com.garnovo.postspeak.ui.theme.brandBlue
import com.garnovo.postspeak.ui.theme.textNavyDark

@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onNavigateToRecord: (String?) -> Unit,
    onNavigateToHistory: () -> Unit,
    onSelectNoticeDetail: (CorrectionEntity) -> Unit
) {
    // Each flow is collected only while the lifecycle is at least started, and every new emission
    // recomposes this screen.
    val sessions by viewModel.sessions.collectAsStateWithLifecycle()
    val isPlaying by viewModel.isPlaying.collectAsStateWithLifecycle()
    val currentPlayingPath by viewModel.currentlyPlayingPath.collectAsStateWithLifecycle()
    
    // A null value keeps the dialog hidden. Because this uses remember rather than
    // rememberSaveable, the choice survives recomposition but not recreation of the activity.
    var selectedCorrectionForReSpeak by remember { mutableStateOf<CorrectionEntity?>(null) }
    
    // The habit is looked up again only when the target or native language changes, not on every
    // recomposition.
    val habit = remember(viewModel.targetLanguage, viewModel.nativeLanguage) {
        FirstSpeakingHabitProvider.getHabit(viewModel.targetLanguage, viewModel.nativeLanguage)
    }

    Scaffold(
        containerColor = backgroundSoftBlue
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            item {
            }

            // The first-take card passes the habit title to recording, whereas the start card
            // below passes null, so the record screen can tell a guided first take from a free
            // one.
            if (sessions.isEmpty()) {
                item {
                    FinishFirstTakeCard(
                        habitTitle = habit.title,
                        onClick = { onNavigateToRecord(habit.title) }
                    )
                }
            }

            item {
                StartSpeakingCard(
                    onClick = { onNavigateToRecord(null) }
                )
            }

            // Corrections are flattened in session order. For example, sessions holding three and
            // one corrections give a list of four, whose first two both come from the first
            // session.
            val allCorrections = sessions.flatMap { it.corrections }
            if (allCorrections.isNotEmpty()) {
                item {
                    Spacer(Modifier.height(4.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            stringResource(R.string.home_latest_notice),
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold,
                            color = textNavyDark
                        )
                        Row(
                            Modifier.clickable { onNavigateToHistory() },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(stringResource(R.string.home_see_all), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = brandBlue)
                            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(14.dp), tint = brandBlue)
                        }
                    }
                }
                
                // take(2) shows at most two cards, and just one when only a single correction
                // exists.
                items(allCorrections.take(2)) { corr ->
                    NoticeItemCard(
                        correction = corr,
                        onClick = { onSelectNoticeDetail(corr) },
                        onReSpeak = { selectedCorrectionForReSpeak = corr }
                    )
                }
            }

            // The recent-sessions header and comparison card need at least one session, so they
            // are skipped in the same case that shows the first-take card.
            if (sessions.isNotEmpty()) {
                item {
                    Spacer(Modifier.height(4.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            stringResource(R.string.home_recent_sessions),
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold,
                            color = textNavyDark
                        )
                        Row(
                            Modifier.clickable { onNavigateToHistory() },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(stringResource(R.string.home_see_all), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = brandBlue)
                            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(14.dp), tint = brandBlue)
                        }
                    }
                }

                item {
                    ThenNowSectionCard(
                        sessions = sessions,
                        onPlay = { viewModel.playAudio(it) },
                        isPlaying = isPlaying,
                        currentPlayingFileName = currentPlayingPath?.substringAfterLast('/')
                    )
                }
            }
            
            // Bottom spacing lets the last card scroll clear of the screen edge.
            item { Spacer(Modifier.height(20.dp)) }
        }
    }

    // The dialog is composed outside the Scaffold, so it overlays the whole screen whenever a
    // correction is selected.
    selectedCorrectionForReSpeak?.let { correction ->
        ReSpeakDialog(
            correction = correction,
            onDismiss = { selectedCorrectionForReSpeak = null },
            onSaveReSpoken = { }
        )
    }
}
