/*
 * Runs the first-run onboarding as one composable that switches its body on the step exposed by
 * OnboardingViewModel, with each step drawn by a private composable further down. The view model
 * owns the step, the stored target and native languages and the Whisper model state, all collected
 * as lifecycle-aware state. The bodies here call it for step changes, model retries, the first
 * habit and completion. Language picks are first held in local pending state shared between the
 * step body and the top bar, so tapping a row never writes to the view model by itself. The last
 * step marks onboarding complete and then passes the habit's title and prompt to the caller
 * through onStartFirstTake.
 */
package com.garnovo.postspeak.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnovo.postspeak.core.AppConfig
import com.garnovo.postspeak.service.WhisperModelState
import com.garnovo.postspeak.ui.theme.BackgroundSoftBlue
import com.garnovo.postspeak.ui.theme.BrandBlue
import com.garnovo.postspeak.ui.theme.CardStroke
import com.garnovo.postspeak.ui.theme.NoticeGreen
import com.garnovo.postspeak.ui.theme.NoticeRed
import com.garnovo.postspeak.ui.theme.TextMuted
import com.garnovo.postspeak.ui.theme.TextNavyDark

/**
 * 6-step first-run onboarding flow.
 *
 * Bilingual user model:
 * - The learning-language step picks the **target** language — Whisper transcribes in it.
 * - The explanation-language step picks the **native** language — feedback text comes back in it.
 */
@Composable
fun OnboardingScreen(
    viewModel: OnboardingViewModel,
    onStartFirstTake: (habitTitle: String, habitPrompt: String) -> Unit,
) {
    // The State object itself is kept, not just its value, because the top bar receives it and
    // reads the step on its own; step below is a delegate over the same State.
    val stepState = viewModel.step.collectAsStateWithLifecycle()
    val step by stepState
    val targetLanguage by viewModel.targetLanguage.collectAsStateWithLifecycle()
    val nativeLanguage by viewModel.nativeLanguage.collectAsStateWithLifecycle()
    val modelState by viewModel.modelState.collectAsStateWithLifecycle()
    val haptic = LocalHapticFeedback.current

    // Local selection state, reset whenever the stored language changes.
    val pendingTargetLangState = remember(targetLanguage) { mutableStateOf(targetLanguage) }
    // The holder is kept alongside the delegate because the top bar takes the MutableState itself,
    // so it sees the same pending pick the list writes; reading or assigning pendingTargetLang
    // goes through that holder.
    var pendingTargetLang by pendingTargetLangState
    val pendingNativeLangState = remember(nativeLanguage) { mutableStateOf(nativeLanguage) }
    // Same pattern for the native language; the two holders are separate, so picking the same
    // language for both steps leaves each pick independent.
    var pendingNativeLang by pendingNativeLangState

    // Back is offered on every step after WELCOME, and showLanguageStepControls is true only on
    // the two language steps; both are recomputed from the current step on each recomposition.
    val showBack = step != OnboardingStep.WELCOME
    val showLanguageStepControls = step == OnboardingStep.LEARNING_LANGUAGE ||
            step == OnboardingStep.EXPLANATION_LANGUAGE
    // canContinue is true only on a language step whose pending pick is non-null and not blank;
    // for example on LEARNING_LANGUAGE a null or "  " pick gives false, any non-blank pick gives
    // true, and every other step gives false whatever is selected.
    val canContinue = when (step) {
        OnboardingStep.LEARNING_LANGUAGE -> !pendingTargetLang.isNullOrBlank()
        OnboardingStep.EXPLANATION_LANGUAGE -> !pendingNativeLang.isNullOrBlank()
        else -> false
    }

    // System back returns to the previous step; on the welcome step it is left to the system.
    BackHandler(enabled = showBack) { viewModel.previousStep() }

    // The top bar is built by invoking the composable lambda returned by OnboardingScreenContent,
    // handing it the step State, both pending holders and canContinue as canConfirmLanguage; the
    // step bodies below receive no confirm action of their own.
    Scaffold(
        topBar = {
            OnboardingScreenContent(
                step = stepState,
                viewModel = viewModel,
                isLanguageStep = showLanguageStepControls,
                haptic = haptic,
                pendingTargetLang = pendingTargetLangState,
                pendingNativeLang = pendingNativeLangState,
                canConfirmLanguage = canContinue,
            )()
        },
        containerColor = BackgroundSoftBlue,
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            when (step) {
                OnboardingStep.WELCOME -> WelcomeStep(onNext = { viewModel.nextStep() })

                OnboardingStep.HOW_IT_WORKS -> HowItWorksStep(
                    onNext = { viewModel.nextStep() }
                )

                // Both language steps reuse one composable; only the title, subtitle and which
                // pending holder the tap writes differ.
                OnboardingStep.LEARNING_LANGUAGE -> LanguageSelectStep(
                    title = "What language are you learning?",
                    subtitle = "PostSpeak listens and transcribes the speech language you choose here.",
                    selected = pendingTargetLang,
                    onSelect = { lang ->
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        // Only the local selection changes here.
                        pendingTargetLang = lang
                    },
                )

                OnboardingStep.EXPLANATION_LANGUAGE -> LanguageSelectStep(
                    title = "What language do you speak best?",
                    subtitle = "All grammar notes, explanations and word choices will be provided in this language.",
                    selected = pendingNativeLang,
                    onSelect = { lang ->
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        pendingNativeLang = lang
                    },
                )

                // Retry asks the view model to prepare the model again, while Skip only advances
                // the step, so the flow can go on with the model state left as it is.
                OnboardingStep.PREPARING_MODEL -> ModelPreparingStep(
                    state = modelState,
                    onRetry = { viewModel.prepareModel() },
                    onSkip = { viewModel.nextStep() },
                )

                // getFirstHabit runs during composition, on every recomposition of this branch,
                // and the title and prompt passed to onStartFirstTake come from that same call's
                // result.
                OnboardingStep.FIRST_HABIT -> {
                    val initialHabit = viewModel.getFirstHabit()
                    // onStart calls completeOnboarding before onStartFirstTake, so completion is
                    // requested before the caller's first-take flow begins.
                    FirstHabitStep(
                        habitTitle = initialHabit.title,
                        habitPrompt = initialHabit.prompt,
                        scaffolds = initialHabit.scaffolds,
                        onStart = {
                            viewModel.completeOnboarding()
                            onStartFirstTake(initialHabit.title, initialHabit.prompt)
                        },
                    )
                }
            }
        }
    }
}

/* ── Step 1 — Welcome ── */

@Composable
private fun WelcomeStep(onNext: () -> Unit) {
    // The two weight(1f) spacers split the leftover height evenly, centring the logo and text
    // block in the space above the button, while the button keeps a fixed 10 dp gap to the bottom
    // padding.
    Column(
        modifier = Modifier.fillMaxSize().padding(26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        // App-icon style wave logo
        Box(
            modifier = Modifier
                .size(118.dp)
                .clip(CircleShape)
                .background(BrandBlue.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription marks the logo as decorative, so accessibility services
            // skip it.
            Icon(
                Icons.Default.GraphicEq,
                contentDescription = null,
                tint = BrandBlue,
                modifier = Modifier.size(54.dp),
            )
        }
        Spacer(Modifier.height(28.dp))
        Text(
            "Speak first.\nImprove after.",
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            color = TextNavyDark,
            textAlign = TextAlign.Center,
            lineHeight = 40.sp,
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "Speak naturally without stopping to second-guess yourself. When you're done, " +
            "PostSpeak points out only the 1–2 things most worth noticing.",
            fontSize = 15.sp,
            color = TextMuted,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onNext,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BrandBlue),
            content = getStartedButtonLabel,
        )
        Spacer(Modifier.height(10.dp))
    }
}

/* ── Step 2 — How it works ── */

@Composable
private fun HowItWorksStep(onNext: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "A little more natural, one take at a time.",
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            color = TextNavyDark,
            lineHeight = 34.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "No rigid scores. No endless correction lists. No exhausting lessons to complete.",
            fontSize = 14.sp,
            color = TextMuted,
        )
        Spacer(Modifier.height(30.dp))

        // Each row uses its tint twice, at full strength for the icon and at 10% alpha for the
        // round badge behind it, as drawn by ProcessRow.
        ProcessRow(
            icon = Icons.Default.Mic,
            iconTint = BrandBlue,
            title = "Speak",
            body = "Say what you really want to say freely.",
        )
        Spacer(Modifier.height(18.dp))
        ProcessRow(
            icon = Icons.Default.AutoAwesome,
            iconTint = Color(0xFF9333EA),
            title = "Notice",
            body = "Find the 1–2 high-leverage habits that matter most.",
        )
        Spacer(Modifier.height(18.dp))
        ProcessRow(
            icon = Icons.Default.TrendingUp,
            iconTint = NoticeGreen,
            title = "Keep going",
            body = "Hear your progress cross-session as you practice.",
        )

        // This weight spacer takes all remaining height, pinning the button to the bottom edge of
        // the padded Column; the Column does not scroll, so the content above must fit.
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onNext,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BrandBlue),
            content = setUpLanguagesButtonLabel,
        )
    }
}

@Composable
private fun ProcessRow(icon: ImageVector, iconTint: Color, title: String, body: String) {
    // Modifier order matters: background and border are applied to the outer bounds before
    // padding, so the 16 dp padding insets the content inside the white rounded card; putting
    // padding first would leave it outside the card and the content flush against the border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(16.dp))
            .border(1.dp, CardStroke, RoundedCornerShape(16.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is clipped to a circle before the background is drawn, so the 10%-alpha tint
        // fills only the 44 dp circle.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(iconTint.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(24.dp))
        }
        Spacer(Modifier.width(14.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = TextNavyDark)
            Spacer(Modifier.height(2.dp))
            Text(body, fontSize = 13.sp, color = TextMuted)
        }
    }
}

/* ── Steps 3 + 4 — Language select (reused twice) ── */

@Composable
private fun LanguageSelectStep(
    title: String,
    subtitle: String,
    selected: String?,
    onSelect: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = TextNavyDark, lineHeight = 34.sp)
        Spacer(Modifier.height(6.dp))
        Text(subtitle, fontSize = 14.sp, color = TextMuted)
        Spacer(Modifier.height(18.dp))

        // weight(1f) gives the list whatever height remains under the title and subtitle, so only
        // the list scrolls while the headings stay fixed.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val languages = AppConfig.SUPPORTED_LANGUAGES
            // A null pick is passed on as an empty string; the same content object serves every
            // row and draws the entry at the index it is given.
            val content = LanguageItemContent(languages, selected.orEmpty(), onSelect)
            // Each row's key is the first element of its entry cast to Pair; the cast and !! throw
            // if an entry is not a Pair or has a null first element, and LazyColumn rejects
            // duplicate keys, so these first elements must be unique and non-null.
            items(
                languages.size,
                key = IndexedKeyLambda({ (it as Pair<*, *>).first!! }, languages),
                contentType = IndexedContentTypeLambda(DefaultContentType, languages),
            ) { index -> with(content) { Item(index) } }
        }

        Spacer(Modifier.height(16.dp))
    }
}

/* ── Step 5: Model preparing ── */

@Composable
private fun ModelPreparingStep(
    state: WhisperModelState,
    onRetry: () -> Unit,
    onSkip: () -> Unit,
) {
    // Content is centred vertically, and the step never advances by itself: it only reacts to the
    // state it is given and, in the error case, to the two buttons.
    Column(
        modifier = Modifier.fillMaxSize().padding(26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Downloading shows an indeterminate spinner with the percentage only in text, Error shows
        // the message with Retry and Skip, and every other state falls to the else branch's plain
        // spinner.
        when (state) {
            is WhisperModelState.Downloading -> {
                CircularProgressIndicator(modifier = Modifier.size(48.dp), color = BrandBlue)
                Spacer(Modifier.height(20.dp))
                // progressPercent is inserted as is, so 42 renders as "(42%)"; no clamping or
                // formatting happens here.
                Text(
                    "Preparing offline speech model (${state.progressPercent}%)",
                    fontSize = 18.sp, fontWeight = FontWeight.Bold, color = TextNavyDark
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "Downloading Whisper Base model for 100% on-device transcription.",
                    fontSize = 13.sp, color = TextMuted, textAlign = TextAlign.Center
                )
            }
            is WhisperModelState.Error -> {
                // The message is shown verbatim after the prefix, and the Retry and Skip buttons
                // below are the only way out of this state on this screen.
                Text(
                    "Download Error: ${state.message}",
                    fontSize = 15.sp, color = NoticeRed, textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = onRetry, content = retryButtonLabel)
                    OutlinedButton(onClick = onSkip) { Text("Skip") }
                }
            }
            else -> {
                CircularProgressIndicator(color = BrandBlue)
                Spacer(Modifier.height(16.dp))
                Text("Initializing…", fontSize = 16.sp, color = TextNavyDark)
            }
        }
    }
}

/* ── Step 6: First speaking routine ── */

@Composable
private fun FirstHabitStep(
    habitTitle: String,
    habitPrompt: String,
    scaffolds: List<String>,
    onStart: () -> Unit,
) {
    // Title, intro and card stack from the top; the Start button is the single action, wired to
    // the onStart passed in by OnboardingScreen.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Your first take.",
            fontSize = 30.sp, fontWeight = FontWeight.Bold, color = TextNavyDark
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "There is no wrong way to start. Just speak freely for 1–2 minutes.",
            fontSize = 14.sp,
            color = TextMuted
        )
        Spacer(Modifier.height(24.dp))

        Card(
            modifier = Modifier.fillMaxWidth().border(1.dp, CardStroke, RoundedCornerShape(18.dp)),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    habitTitle,
                    fontSize = 18.sp, fontWeight = FontWeight.Bold, color = TextNavyDark
                )
                Spacer(Modifier.height(8.dp))
                Text(habitPrompt, fontSize = 14.sp, color = TextMuted, lineHeight = 20.sp)
                // The starters heading and list appear only when scaffolds has entries; with an
                // empty list the card holds just the title and prompt.
                if (scaffolds.isNotEmpty()) {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Sentence starters you can use:",
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = BrandBlue
                    )
                    Spacer(Modifier.height(8.dp))
                    // Every scaffold is composed eagerly in the card's Column, not lazily, each
                    // prefixed with a bullet and given 2 dp of vertical padding.
                    scaffolds.forEach { scaffold ->
                        Text(
                            "• $scaffold",
                            fontSize = 13.sp,
                            color = TextNavyDark,
                            modifier = Modifier.padding(vertical = 2.dp)
                        )
                    }
                }
            }
        }

        // The weight spacer pushes Start to the bottom, so a long scaffold list shrinks this
        // spacer first; the Column does not scroll, so very long lists can crowd the button.
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BrandBlue)
        ) {
            Text("Start")
        }
    }
}
