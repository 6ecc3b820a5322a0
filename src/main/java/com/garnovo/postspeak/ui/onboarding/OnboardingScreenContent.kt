/*
 * Draws the onboarding top bar as a composable function object. It reads the current step from a
 * State and draws nothing on the welcome step; otherwise it lays out a back button, a step label,
 * and either a confirm button or an empty spacer. The back and confirm buttons call
 * OnboardingViewModel to move between steps. Before advancing, the confirm button copies the
 * pending language choice, held in caller-owned MutableState, into the view model. Whether the
 * confirm button shows and whether it is enabled come from the two Boolean flags passed in, not
 * from the step.
 */
package com.garnovo.postspeak.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnovo.postspeak.ui.theme.brandBlue
import com.garnovo.postspeak.ui.theme.textMuted

internal class OnboardingScreenContent(
    private val step: State<OnboardingStep>,
    private val viewModel: OnboardingViewModel,
    private val isLanguageStep: Boolean,
    private val haptic: HapticFeedback,
    private val pendingTargetLang: MutableState<String?>,
    private val pendingNativeLang: MutableState<String?>,
    private val canConfirmLanguage: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val currentStep by step
        // Returning early gives the welcome step no top bar at all, so no back button appears
        // there.
        if (currentStep == OnboardingStep.WELCOME) return
        // Top bar: back button, step label and, on language steps, a confirm button
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = viewModel::previousStep,
                modifier = Modifier.size(38.dp).clip(CircleShape).background(Color.White),
                content = backArrowIcon,
            )
            // WELCOME is unreachable here because of the early return, but it must still be listed
            // for the `when` expression to be exhaustive. For example, LEARNING_LANGUAGE shows "1
            // OF 2 · YOUR LANGUAGES".
            Text(
                when (currentStep) {
                    OnboardingStep.WELCOME, OnboardingStep.HOW_IT_WORKS -> "GETTING STARTED"
                    OnboardingStep.LEARNING_LANGUAGE -> "1 OF 2 · YOUR LANGUAGES"
                    OnboardingStep.EXPLANATION_LANGUAGE -> "2 OF 2 · YOUR LANGUAGES"
                    OnboardingStep.PREPARING_MODEL -> "GETTING READY"
                    OnboardingStep.FIRST_HABIT -> "YOUR FIRST TAKE"
                },
                color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
            )
            // The caller decides this through isLanguageStep; the code does not check it against
            // currentStep.
            val showCta = isLanguageStep
            if (showCta) {
                // The click lambda is cached across recompositions. It stays current because
                // currentStep is a delegated local that re-reads step on each access, which is why
                // the State object itself, not its value, is a remember key.
                Button(
                    onClick = remember(haptic, step, pendingTargetLang, viewModel, pendingNativeLang) {
                        {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            // Every step other than LEARNING_LANGUAGE takes the native-language
                            // branch. If the pending value is null, the haptic still fires but
                            // nothing is saved and the step does not change.
                            if (currentStep == OnboardingStep.LEARNING_LANGUAGE) {
                                pendingTargetLang.value?.let { viewModel.setTargetLanguage(it); viewModel.nextStep() }
                            } else {
                                pendingNativeLang.value?.let { viewModel.setNativeLanguage(it); viewModel.nextStep() }
                            }
                        }
                    },
                    modifier = Modifier.height(34.dp),
                    enabled = canConfirmLanguage,
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = brandBlue,
                        disabledContainerColor = brandBlue.copy(alpha = .35f),
                    ),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                    content = confirmButtonLabel,
                )
            } else {
                // The spacer matches the back button's 38 dp, so SpaceBetween keeps the label
                // centred when there is no confirm button.
                Spacer(Modifier.size(38.dp))
            }
        }
    }
}
