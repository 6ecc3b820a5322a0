/*
 * Lists what is stored on the device and lets the user delete recorded takes, reset topics, or do
 * both. Data comes from a PracticeRepository built on the SettingsViewModel's context, and the
 * take count is collected live from its session flow. Each delete card only stores a suspend
 * action in pendingAction. A shared AlertDialog then shows whenever that action is set, and
 * confirming it launches the action in the composition's coroutine scope. Nothing is deleted until
 * the dialog is confirmed.
 */
package com.garnovo.postspeak.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnovo.postspeak.R
import com.garnovo.postspeak.data.repository.PracticeRepository
import com.garnovo.postspeak.ui.theme.backgroundSoftBlue
import com.garnovo.postspeak.ui.theme.noticeRed
import com.garnovo.postspeak.ui.theme.textPrimary
import com.garnovo.postspeak.ui.theme.textSecondary
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * What is stored on the device, and clearing takes, resetting topics or deleting both, each after
 * a confirmation.
 */
@Composable
fun DataPrivacyScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = viewModel.context
    // Remembered so recompositions keep one repository instead of building a new one each time.
    val repository = remember { PracticeRepository(context) }
    // The flow itself is remembered so collection is not restarted on recomposition. The list
    // starts empty until the first emission, so the take count briefly reads zero.
    val sessions by remember { repository.getAllSessions() }.collectAsStateWithLifecycle(emptyList())
    // Coroutines started here are cancelled if this screen leaves composition, including a
    // deletion still in progress.
    val scope = rememberCoroutineScope()
    // The action waiting for its confirmation.
    var pendingAction by remember { mutableStateOf<(suspend () -> Unit)?>(null) }

    // Takes one snapshot of the sessions with first(), then deletes each session by id. It also
    // passes the audio file name and context, so the recording file can be removed along with the
    // row.
    val clearTakes: suspend () -> Unit = {
        repository.getAllSessions().first().forEach { repository.deleteSession(it.session.id, it.session.audioFileName, context) }
    }
    // Deletes each topic from a single snapshot, then removes all adaptive topics in one call.
    val resetTopics: suspend () -> Unit = {
        repository.getAllTopics().first().forEach { repository.deleteTopic(it) }
        repository.deleteAdaptiveTopics(repository.getAllAdaptiveTopics())
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.privacy_title), fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = backgroundSoftBlue)
            )
        },
        containerColor = backgroundSoftBlue
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item {
                GlassCard {
                    Column {
                        Text(stringResource(R.string.privacy_on_device_title), color = textPrimary, fontWeight = FontWeight.SemiBold)
                        Text(stringResource(R.string.privacy_on_device_sub), color = textSecondary, fontSize = 13.sp)
                    }
                }
            }
            item { Text(stringResource(R.string.privacy_storage_section), color = textSecondary, fontWeight = FontWeight.Bold) }
            // The count comes from the live collection above, not from the snapshots the delete
            // actions take.
            item { Text(stringResource(R.string.privacy_takes_count, sessions.size), color = textPrimary) }
            item {
                // Tapping only arms the action. The dialog below must be confirmed before anything
                // runs.
                SettingsNavigationCard(Icons.Default.DeleteSweep, stringResource(R.string.privacy_clear_takes), stringResource(R.string.privacy_clear_takes_sub)) {
                    pendingAction = clearTakes
                }
            }
            item {
                SettingsNavigationCard(Icons.Default.RestartAlt, stringResource(R.string.privacy_reset_topics), stringResource(R.string.privacy_reset_topics_sub)) {
                    pendingAction = resetTopics
                }
            }
            item { Text(stringResource(R.string.privacy_danger_section), color = noticeRed, fontWeight = FontWeight.Bold) }
            item {
                SettingsNavigationCard(Icons.Default.DeleteForever, stringResource(R.string.privacy_delete_all), stringResource(R.string.privacy_confirm_delete_msg)) {
                    // Runs both deletions in order in one coroutine. If clearTakes throws,
                    // resetTopics is not reached.
                    pendingAction = {
                        clearTakes()
                        resetTopics()
                    }
                }
            }
        }
    }

    // One dialog serves all three actions, with the same title and message. Confirm clears
    // pendingAction first to close the dialog, then launches the captured action. Dismissing or
    // cancelling clears it without running anything.
    pendingAction?.let { action ->
        AlertDialog(
            onDismissRequest = { pendingAction = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingAction = null
                    scope.launch { action() }
                }) { Text(stringResource(R.string.history_delete_take), color = noticeRed) }
            },
            dismissButton = { TextButton(onClick = { pendingAction = null }) { Text(stringResource(R.string.dialog_cancel)) } },
            title = { Text(stringResource(R.string.privacy_confirm_delete_title)) },
            text = { Text(stringResource(R.string.privacy_confirm_delete_msg)) }
        )
    }
}
