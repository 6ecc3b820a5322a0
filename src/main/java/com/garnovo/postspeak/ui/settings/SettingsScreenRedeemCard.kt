/*
 * Draws a fixed settings row that asks for the redeem code dialog when tapped. Its layout copies
 * the login card: a rounded bordered card holding a row with a weighted text column and a trailing
 * chevron. Unlike the other rows, it takes no state to read, only the flag it raises.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnovo.postspeak.ui.theme.cardBackground
import com.garnovo.postspeak.ui.theme.cardStroke
import com.garnovo.postspeak.ui.theme.textPrimary
import com.garnovo.postspeak.ui.theme.textSecondary
import com.garnovo.postspeak.ui.theme.textTertiary

@Composable
internal fun SettingsScreenRedeemCard(showRedeemDialog: MutableState<Boolean>) {
    // A tap anywhere on the card only sets showRedeemDialog to true; nothing here clears it, so
    // the dialog owner must set it back to false for a later tap to have an effect.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { showRedeemDialog.value = true }
            .border(1.dp, cardStroke, RoundedCornerShape(14.dp)),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = cardBackground),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        // The 18 dp padding on both axes and the centred vertical alignment keep the chevron level
        // with the two lines of text.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the text column take the space left after the spacer and chevron, so
            // the longer subtitle wraps rather than pushing the chevron off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Redeem Code",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = textPrimary
                )
                Spacer(modifier = Modifier.height(2.dp))
                // The subtitle is fixed text, so it does not show whether a code has already been
                // redeemed.
                Text(
                    text = "Official worker summary unlock, with on-device system speech",
                    style = MaterialTheme.typography.bodyMedium,
                    color = textSecondary
                )
            }
            // The 10 dp gap keeps wrapped subtitle text from touching the chevron.
            Spacer(modifier = Modifier.width(10.dp))
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = "Redeem",
                tint = textTertiary,
                modifier = Modifier.size(22.dp)
            )
        }
    }
}
