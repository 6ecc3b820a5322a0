/*
 * Holds onboarding state for the UI as read-only StateFlows: the current step and the two chosen
 * language codes. Each language code is also written to SettingsManager as soon as it is set.
 * nextStep and previousStep move between steps using fixed mappings. Entering PREPARING_MODEL
 * starts a model download, which advances to FIRST_HABIT on success only if the user is still on
 * that step. Finishing from FIRST_HABIT only sets the completion flag and leaves the step
 * unchanged.
 */
package com.garnovo.postspeak.ui.onboarding

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnovo.postspeak.service.FirstSpeakingHabit
import com.garnovo.postspeak.service.FirstSpeakingHabitProvider
import com.garnovo.postspeak.service.SettingsManager
import com.garnovo.postspeak.service.SpeechModelService
import com.garnovo.postspeak.service.WhisperModelState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OnboardingViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsManager = SettingsManager(application)
    private val speechService = SpeechModelService.getInstance(application)

    private val _step = MutableStateFlow(OnboardingStep.WELCOME)
    val step: StateFlow<OnboardingStep> = _step.asStateFlow()

    private val _targetLanguage = MutableStateFlow<String?>(null)
    val targetLanguage: StateFlow<String?> = _targetLanguage.asStateFlow()

    private val _nativeLanguage = MutableStateFlow<String?>(null)
    val nativeLanguage: StateFlow<String?> = _nativeLanguage.asStateFlow()

    /**
     * Exposes the speech service's state flow as is, so the UI can watch download progress.
     */
    val modelState: StateFlow<WhisperModelState> = speechService.modelState

    /**
     * Sets both the in-memory flow and the persisted setting; getFirstHabit reads the flow first.
     */
    fun setTargetLanguage(code: String) {
        _targetLanguage.value = code
        settingsManager.targetLanguage = code
    }

    fun setNativeLanguage(code: String) {
        _nativeLanguage.value = code
        settingsManager.nativeLanguage = code
    }

    fun nextStep() {
        when (_step.value) {
            OnboardingStep.WELCOME -> _step.value = OnboardingStep.HOW_IT_WORKS
            OnboardingStep.HOW_IT_WORKS -> _step.value = OnboardingStep.LEARNING_LANGUAGE
            OnboardingStep.LEARNING_LANGUAGE -> _step.value = OnboardingStep.EXPLANATION_LANGUAGE
            // The step is set before prepareModel so that the coroutine's check finds
            // PREPARING_MODEL.
            OnboardingStep.EXPLANATION_LANGUAGE -> {
                _step.value = OnboardingStep.PREPARING_MODEL
                prepareModel()
            }
            OnboardingStep.PREPARING_MODEL -> _step.value = OnboardingStep.FIRST_HABIT
            // The step stays FIRST_HABIT here; only the persisted flag changes.
            OnboardingStep.FIRST_HABIT -> completeOnboarding()
        }
    }

    fun previousStep() {
        when (_step.value) {
            OnboardingStep.WELCOME -> {} // already first
            OnboardingStep.HOW_IT_WORKS -> _step.value = OnboardingStep.WELCOME
            OnboardingStep.LEARNING_LANGUAGE -> _step.value = OnboardingStep.HOW_IT_WORKS
            OnboardingStep.EXPLANATION_LANGUAGE -> _step.value = OnboardingStep.LEARNING_LANGUAGE
            OnboardingStep.PREPARING_MODEL -> _step.value = OnboardingStep.EXPLANATION_LANGUAGE
            // Going back skips PREPARING_MODEL. Moving forward again from EXPLANATION_LANGUAGE
            // calls prepareModel once more.
            OnboardingStep.FIRST_HABIT -> _step.value = OnboardingStep.EXPLANATION_LANGUAGE
        }
    }

    fun prepareModel() {
        viewModelScope.launch {
            val result = speechService.ensureModelDownloaded()
            // If the user went back during the download, for example to EXPLANATION_LANGUAGE, a
            // successful result leaves the step alone.
            if (result.isSuccess && _step.value == OnboardingStep.PREPARING_MODEL) {
                // Model is ready; move to habit step automatically, unless the user went back
                _step.value = OnboardingStep.FIRST_HABIT
            }
            // On failure stay on this step
        }
    }

    fun completeOnboarding() {
        settingsManager.hasCompletedOnboarding = true
    }

    fun getFirstHabit(): FirstSpeakingHabit {
        // Falls back to the stored setting when no language has been chosen in this view model.
        val target = _targetLanguage.value ?: settingsManager.targetLanguage
        val native = _nativeLanguage.value ?: settingsManager.nativeLanguage
        return FirstSpeakingHabitProvider.getHabit(target, native)
    }
}
