/*
 * Draws the centered Asia region label in 13 sp text with 8 dp vertical padding, styled by whether
 * that option is the current one.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnovo.postspeak.ui.theme.BrandBlue
import com.garnovo.postspeak.ui.theme.TextSecondary

internal class AsiaLabel(private val isAsia: Boolean) {
    @Composable
    operator fun invoke() {
        // Only isAsia changes the style. True gives bold brand-blue text, and false gives normal
        // weight in the secondary text color. The text, size and padding stay the same either way.
        val weight = if (isAsia) FontWeight.Bold else FontWeight.Normal
        val color = if (isAsia) BrandBlue else TextSecondary
        Text(
            text = "亚洲优化 (Asia)",
            modifier = Modifier.padding(vertical = 8.dp),
            color = color,
            fontSize = 13.sp,
            fontWeight = weight,
            textAlign = TextAlign.Center
        )
    }
}
