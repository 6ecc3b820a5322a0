/*
 * Renders the mainland account action from state held by the caller: a logout text button when a
 * user is present, otherwise a confirm button that verifies the typed email code. The class only
 * reads and writes the MutableState holders it is given, so whatever owns them sees each change.
 * Verification runs in a coroutine on the supplied scope, with isVerifying and errorMessage
 * tracking its progress and outcome.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.garnovo.postspeak.R
import com.garnovo.postspeak.service.MainlandAuthManager
import com.garnovo.postspeak.service.MainlandUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MainlandAuthSection(
    private val mainlandAuth: MainlandAuthManager,
    private val coroutineScope: CoroutineScope,
    private val mainlandUser: State<MainlandUser?>,
    private val showLoginDialog: MutableState<Boolean>,
    private val emailInput: MutableState<String>,
    private val codeInput: MutableState<String>,
    private val isVerifying: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) {

    @Composable
    fun invoke() {
        // The branch depends only on whether mainlandUser holds a user, so any change to that
        // State recomposes this into the other branch.
        if (mainlandUser.value != null) {
            // 已登录，显示退出按钮
            val handler = remember(mainlandAuth) {
                {
                    mainlandAuth.logout()
                    showLoginDialog.value = false
                }
            }
            TextButton(onClick = handler, content = logoutButtonContent())
        } else {
            // 未登录，显示登录确认按钮
            val handler = remember(coroutineScope, mainlandAuth) {
                {
                    // Repeats the button's enabled rule: a non-blank email and a code of exactly
                    // six characters, so "123456" proceeds while "12345" does nothing.
                    if (emailInput.value.isNotBlank() && codeInput.value.length == 6) {
                        // Setting isVerifying before launching disables the button, because
                        // enabled also needs !isVerifying, so a second tap cannot start a parallel
                        // verification.
                        isVerifying.value = true
                        errorMessage.value = null
                        coroutineScope.launch {
                            val email = emailInput.value
                            val code = codeInput.value
                            val result = mainlandAuth.verifyEmailCode(email, code)
                            // Cleared before the result is examined, so the button comes back
                            // after both success and failure.
                            isVerifying.value = false
                            result.onSuccess {
                                showLoginDialog.value = false
                            }.onFailure {
                                // Falls back to a fixed message when the exception has no
                                // localized message.
                                errorMessage.value = it.localizedMessage ?: "验证失败"
                            }
                        }
                    }
                }
            }
            Button(
                onClick = handler,
                enabled = emailInput.value.isNotBlank() && codeInput.value.length == 6 && !isVerifying.value,
                content = {
                    Text(
                        if (isVerifying.value) "…"
                        else stringResource(R.string.dialog_login_confirm),
                    )
                },
            )
        }
    }
}
