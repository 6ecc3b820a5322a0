/*
 * Draws the account row at the top of the settings list, whose texts change with the sign-in state
 * and whose tap asks for the login dialog by setting a shared flag. It reads mainlandUser to tell
 * signed-in from signed-out, and reads isMainlandLifetime only when a user is present. The card
 * shape, border, padding and chevron match the redeem card so both rows line up.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnovo.postspeak.service.MainlandUser
import com.garnovo.postspeak.ui.theme.cardBackground
import com.garnovo.postspeak.ui.theme.cardStroke
import com.garnovo.postspeak.ui.theme.textPrimary
import com.garnovo.postspeak.ui.theme.textSecondary
import com.garnovo.postspeak.ui.theme.textTertiary

@Composable
internal fun SettingsScreenLoginCard(
    showLoginDialog: MutableState<Boolean>,
    mainlandUser: State<MainlandUser?>,
    isMainlandLifetime: State<Boolean>,
) {
    // The whole card is the tap target, and a tap only sets showLoginDialog to true; the card
    // never clears it, so the dialog owner must reset it. The border uses the same 14 dp corner
    // radius as the card shape so the stroke follows the card's edge.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { showLoginDialog.value = true }
            .border(1.dp, cardStroke, RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width left after the spacer and chevron, so
            // long emails wrap inside it and the chevron stays at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // A signed-in user's email is the headline; with no user, the sign-in prompt takes
                // its place.
                Text(
                    text = if (mainlandUser.value != null) mainlandUser.value!!.email else "Sign in to access official AI service and validate your BYOK key",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = textPrimary
                )
                Spacer(modifier = Modifier.height(2.dp))
                // Three outcomes: no user gives "Sign in to sync your account" whatever the
                // lifetime flag says; a user with the flag true gives "Lifetime License"; a user
                // with it false gives "Subscription Active".
                val statusText = if (mainlandUser.value != null) {
                    if (isMainlandLifetime.value) {
                        "Lifetime License"
                    } else {
                        "Subscription Active"
                    }
                } else {
                    "Sign in to sync your account"
                }
                // For a signed-in user the status gets " Unified Edition Sync" appended, giving
                // for example "Lifetime License Unified Edition Sync"; signed out, the prompt is
                // shown alone.
                Text(
                    text = if (mainlandUser.value != null) "$statusText Unified Edition Sync" else statusText,
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = "Login",
                tint = textTertiary,
                modifier = Modifier.size(22.dp)
            )
        }
    }
}
