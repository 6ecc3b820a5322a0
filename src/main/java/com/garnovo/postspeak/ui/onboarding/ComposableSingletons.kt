/*
 * Holds reusable composable lambdas for the onboarding UI: one tinted back-arrow icon and several
 * button contents. The RowScope receivers match the content slot type of Material 3 buttons, so
 * each label can be passed directly as a button's content. Each lambda is built once as a
 * top-level value instead of being recreated inside a screen.
 */
package com.garnovo.postspeak.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnovo.postspeak.R
import com.garnovo.postspeak.ui.theme.textNavyDark

/**
 * This is the only icon here with a content description, so screen readers announce it. It is
 * tinted with the theme's textNavyDark.
 */
internal val backArrowIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = textNavyDark
            )
        }

/**
 * Unlike the other labels, this one reads its text from a string resource and sets its own white,
 * bold, 13sp style. The others use literal strings and leave color to the enclosing button.
 */
internal val confirmButtonLabel: @Composable RowScope.() -> Unit = @Composable {
                                Text(stringResource(R.string.onboarding_btn_confirm), color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }

/**
 * This label and the languages label share the same 16sp bold styling.
 */
internal val getStartedButtonLabel: @Composable RowScope.() -> Unit = @Composable {
                        Text("Get started", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }

internal val setUpLanguagesButtonLabel: @Composable RowScope.() -> Unit = @Composable {
                                Text("Set up my languages", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            }

/**
 * The Retry and Continue Anyway labels use default text styling.
 */
internal val retryButtonLabel: @Composable RowScope.() -> Unit = @Composable {
            Text("Retry")
        }

internal val continueAnywayButtonLabel: @Composable RowScope.() -> Unit = @Composable {
            Text("Continue Anyway")
        }

/**
 * Pairs an icon with text. The mic icon has a null description because the text beside it already
 * names the action.
 */
internal val recordFirstTakeButtonContent: @Composable RowScope.() -> Unit = @Composable {
                            Icon(
                                imageVector = Icons.Default.Mic,
                                contentDescription = null
                            )
                            // Puts an 8dp gap between the icon and the text in the row.
                            Spacer(Modifier.width(8.dp))
                            Text("Record your first take", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
