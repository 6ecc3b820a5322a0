/*
 * Shows the account part of the settings screen: the signed-in email and membership tier, or, when
 * no user is present, an email field, a verification-code field and a send-code button. All state
 * lives in State and MutableState objects owned by the caller, so this code only reads and writes
 * them, and Compose redraws whenever they change. The button runs sendVerificationEmail on the
 * given coroutine scope and passes it the same states, so it can update them. Error and success
 * messages show under whichever branch is visible.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnovo.postspeak.R
import com.garnovo.postspeak.service.MainlandAuthManager
import com.garnovo.postspeak.service.MainlandUser
import com.garnovo.postspeak.ui.theme.noticeGreen
import com.garnovo.postspeak.ui.theme.noticeRed
import com.garnovo.postspeak.ui.theme.textPrimary
import com.garnovo.postspeak.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsScreenContent(
    private val mainlandUser: State<MainlandUser?>,
    private val isMainlandLifetime: State<Boolean>,
    private val emailInput: MutableState<String>,
    private val coroutineScope: CoroutineScope,
    private val mainlandAuth: MainlandAuthManager,
    private val codeInput: MutableState<String>,
    private val countdown: MutableIntState,
    private val isSendingCode: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
) : @Composable () -> Unit {

    /**
     * Reading each .value during composition subscribes this content to that state, so later
     * writes from the text fields or the coroutine redraw it.
     */
    @Composable
    override fun invoke() {
        /** 已登录账号信息 / 邮箱验证码登录 */
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The whole layout depends on whether a user is set: a signed-in user sees
                // read-only account details, and anyone else sees the login inputs.
                if (mainlandUser.value != null) {
                    Text(
                        text = stringResource(R.string.dialog_current_account, mainlandUser.value?.email ?: ""),
                        color = textPrimary,
                        fontSize = 14.sp,
                    )
                    // One flag sets both the label and its colour: green for the lifetime tier,
                    // secondary text colour for the free tier.
                    Text(
                        text = if (isMainlandLifetime.value) {
                            stringResource(R.string.dialog_membership_lifetime)
                        } else {
                            stringResource(R.string.dialog_membership_free)
                        },
                        color = if (isMainlandLifetime.value) noticeGreen else textSecondary,
                        fontSize = 13.sp,
                    )
                } else {
                    /** 邮箱登录（邮箱 → 验证码） */
                    OutlinedTextField(
                        value = emailInput.value,
                        onValueChange = { emailInput.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.dialog_email_label)) },
                        placeholder = { Text(stringResource(R.string.dialog_email_placeholder)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Any edit that would make the code longer than 6 characters is dropped
                        // whole, not cut short. Pasting "1234567" into an empty field leaves it
                        // empty.
                        OutlinedTextField(
                            value = codeInput.value,
                            onValueChange = { if (it.length <= 6) codeInput.value = it },
                            modifier = Modifier.weight(1f),
                            label = { Text(stringResource(R.string.dialog_code_label)) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                        )
                        // The click handler checks the email and the countdown again but not
                        // isSendingCode. Only the enabled flag below blocks clicks while a send is
                        // running.
                        Button(
                            onClick = {
                                if (emailInput.value.isNotBlank() && countdown.intValue == 0) {
                                    // Setting this before launch disables the button at the next
                                    // recomposition, so a quick second tap cannot start a second
                                    // send. This block only ever sets it to true. Only
                                    // sendVerificationEmail, which receives this state, can clear
                                    // it.
                                    isSendingCode.value = true
                                    // Both messages are cleared so text from an earlier attempt
                                    // does not stay next to the new request.
                                    errorMessage.value = null
                                    successMessage.value = null
                                    coroutineScope.launch {
                                        sendVerificationEmail(
                                            mainlandAuth, emailInput, isSendingCode,
                                            countdown, successMessage, errorMessage,
                                        )
                                    }
                                }
                            },
                            enabled = emailInput.value.isNotBlank() && countdown.intValue == 0 && !isSendingCode.value,
                        ) {
                            Text(
                                when {
                                    // The countdown takes priority over the sending state. With
                                    // countdown at 30 the label reads "30s", even while
                                    // isSendingCode is still true.
                                    countdown.intValue > 0 -> "${countdown.intValue}s"
                                    isSendingCode.value -> "…"
                                    else -> stringResource(R.string.dialog_get_code)
                                },
                            )
                        }
                    }
                }

                // Errors and success messages are drawn outside the branch, so they stay visible
                // after a sign-in switches the view to the account details.
                errorMessage.value?.let { err ->
                    Text(err, color = noticeRed, fontSize = 12.sp)
                }
                successMessage.value?.let { msg ->
                    Text(msg, color = noticeGreen, fontSize = 12.sp)
                }
            }
    }
}
