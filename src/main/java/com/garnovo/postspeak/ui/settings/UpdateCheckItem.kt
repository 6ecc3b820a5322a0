/*
 * Builds a clickable settings card that starts an app update check. A click launches
 * checkForUpdate on the supplied scope and passes it the same state holders. isCheckingUpdate is
 * the guard that keeps checks from overlapping. The card body comes from updateStatusContent,
 * built from updateStatusMessage and isCheckingUpdate.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnovo.postspeak.service.AppUpdateManager
import com.garnovo.postspeak.service.UpdateInfo
import com.garnovo.postspeak.ui.theme.cardBackground
import com.garnovo.postspeak.ui.theme.cardStroke
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every flag and message lives in MutableState holders from the caller,
 * which are also handed to checkForUpdate.
 */
internal class UpdateCheckItem(
    private val coroutineScope: CoroutineScope,
    private val appUpdateManager: AppUpdateManager,
    private val isCheckingUpdate: MutableState<Boolean>,
    private val updateStatusMessage: MutableState<String?>,
    private val updateInfoState: MutableState<UpdateInfo?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val colors = CardDefaults.cardColors(containerColor = cardBackground)
        val shape = RoundedCornerShape(14.dp)
        val elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
        // Starts an update check unless one is already running
        val handler: () -> Unit = remember(coroutineScope, appUpdateManager) {
            {
                if (!isCheckingUpdate.value) {
                    // The flag is set synchronously, before the coroutine starts, so a quick
                    // second click already sees it true and is ignored.
                    isCheckingUpdate.value = true
                    // Drops any earlier status message before the new check begins.
                    updateStatusMessage.value = null
                    coroutineScope.launch {
                        checkForUpdate(appUpdateManager, isCheckingUpdate, updateInfoState, updateStatusMessage)
                    }
                }
            }
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = handler)
                .border(1.dp, cardStroke, RoundedCornerShape(14.dp)),
            shape = shape,
            colors = colors,
            elevation = elevation,
            content = updateStatusContent(
                updateStatusMessage = updateStatusMessage,
                isCheckingUpdate = isCheckingUpdate,
            ),
        )
    }
}
