/*
 * Lists the onboarding steps in the order that nextStep walks through them.
 */
package com.garnovo.postspeak.ui.onboarding

enum class OnboardingStep { WELCOME, HOW_IT_WORKS, LEARNING_LANGUAGE, EXPLANATION_LANGUAGE, PREPARING_MODEL, FIRST_HABIT }
