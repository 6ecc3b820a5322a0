/*
 * Shows a settings screen where the user picks a target language and a native language from
 * AppConfig.SUPPORTED_LANGUAGES, each through its own dialog. Both language codes come from the
 * view model as lifecycle-aware state and are mapped to display names for the two rows. Tapping a
 * row sets one of two local flags, which opens LanguageSelectDialog. A pick in the dialog calls
 * updateLanguages with the new code and the other language's current code, then clears the flag.
 * The dialog stores nothing and only reports taps back to the screen.
 */
package com.garnovo.postspeak.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnovo.postspeak.R
import com.garnovo.postspeak.core.AppConfig
import com.garnovo.postspeak.ui.theme.backgroundSoftBlue
import com.garnovo.postspeak.ui.theme.primaryBlue

/**
 * 语言偏好设置页面
 * 包含：当前目标语言、母语语言 (弹窗选择)
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguagePreferencesScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit
) {
    // The system back gesture goes to the same onBack as the toolbar arrow, so both exits leave
    // the screen the same way.
    BackHandler {
        onBack()
    }

    // Collection pauses while the lifecycle is below STARTED, and each new value emitted by the
    // view model recomposes the screen.
    val targetLanguage by viewModel.targetLanguage.collectAsStateWithLifecycle()
    val nativeLanguage by viewModel.nativeLanguage.collectAsStateWithLifecycle()
    
    // 语言选择对话框状态
    var showTargetDialog by remember { mutableStateOf(false) }
    // These flags are kept by plain remember, so they last only while this composable stays in
    // composition. Both can be false, and at most one is set from the rows below.
    var showNativeDialog by remember { mutableStateOf(false) }

    // The code is matched against each pair's first element. If no pair matches, the label falls
    // back to the fixed text, but the stored code is left unchanged.
    val targetName = AppConfig.SUPPORTED_LANGUAGES.find { it.first == targetLanguage }?.second ?: "English"
    val nativeName = AppConfig.SUPPORTED_LANGUAGES.find { it.first == nativeLanguage }?.second ?: "中文 (简体)"

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.lang_pref_title), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.lang_pref_back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = backgroundSoftBlue
                )
            )
        },
        containerColor = backgroundSoftBlue
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                Text(
                    text = stringResource(R.string.lang_pref_subtitle),
                    fontSize = 14.sp,
                    color = Color.Gray,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }

            item {
                // The lambda only sets the flag. The dialog itself is drawn after the Scaffold on
                // the next recomposition.
                TargetLanguageItem(targetName) { showTargetDialog = true }
            }

            item {
                NativeLanguageItem(nativeName) { showNativeDialog = true }
            }
        }
    }

    // 语言选择对话框
    if (showTargetDialog) {
        // updateLanguages takes both codes, so the unchanged native code is passed along as
        // collected. Picking code X here calls updateLanguages(X, nativeLanguage).
        LanguageSelectDialog(
            title = stringResource(R.string.lang_pref_select_target),
            selectedCode = targetLanguage,
            onDismiss = { showTargetDialog = false },
            onSelect = { code ->
                viewModel.updateLanguages(code, nativeLanguage)
                showTargetDialog = false
            }
        )
    }

    if (showNativeDialog) {
        // Mirrors the target dialog with the roles swapped, so picking X calls
        // updateLanguages(targetLanguage, X).
        LanguageSelectDialog(
            title = stringResource(R.string.lang_pref_select_native),
            selectedCode = nativeLanguage,
            onDismiss = { showNativeDialog = false },
            onSelect = { code ->
                viewModel.updateLanguages(targetLanguage, code)
                showNativeDialog = false
            }
        )
    }
}

@Composable
fun LanguageSelectDialog(
    title: String,
    selectedCode: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit
) {
    // The confirm slot holds only a cancel action that dismisses the dialog. A choice takes effect
    // as soon as a row is tapped, with no separate confirm step.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_cancel))
            }
        },
        title = { Text(title) },
        text = {
            LazyColumn {
                // Rows are built by index over the whole list, and each pair is split into a code
                // and a display name.
                items(AppConfig.SUPPORTED_LANGUAGES.size) { index ->
                    val (code, name) = AppConfig.SUPPORTED_LANGUAGES[index]
                    // clickable comes before padding, so the vertical padding is part of the tap
                    // area. Tapping the already-selected code still calls onSelect.
                    Text(
                        text = name,
                        modifier = Modifier
                            .clickable { onSelect(code) }
                            .padding(vertical = 12.dp)
                            .fillMaxWidth(),
                        color = if (selectedCode == code) primaryBlue else Color.Unspecified,
                        fontWeight = if (selectedCode == code) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    )
}
