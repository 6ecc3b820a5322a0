/*
 * Sends a verification code to the address in emailInput and reports the outcome through the given
 * holders, setting countdown to 60 and a success message on success, or an error message on
 * failure.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garnovo.postspeak.service.MainlandAuthManager

internal suspend fun sendVerificationEmail(
    mainlandAuth: MainlandAuthManager,
    emailInput: MutableState<String>,
    isSendingCode: MutableState<Boolean>,
    countdown: MutableIntState,
    successMessage: MutableState<String?>,
    errorMessage: MutableState<String?>,
) {
    val email = emailInput.value
    val result = mainlandAuth.sendEmailCode(email)
    // Reset once sendEmailCode returns its Result, before either message is set.
    isSendingCode.value = false
    result.onSuccess {
        countdown.intValue = 60
        successMessage.value = "验证码已发送，请检查邮箱"
    }.onFailure {
        errorMessage.value = it.localizedMessage ?: "发送验证码失败"
    }
}
