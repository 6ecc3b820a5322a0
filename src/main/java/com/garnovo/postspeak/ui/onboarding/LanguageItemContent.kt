/*
 * Draws one selectable row of a language list inside a lazy list, where each entry is a (code,
 * display name) pair. Item extends LazyItemScope, so it can only be called from a lazy list item
 * block. The index picks the pair, and comparing its code with selectedCode sets the background,
 * border, font weight and check icon. A tap reports the code through onSelect; selectedCode is a
 * fixed val, so a changed selection only shows once a new instance is built with the new code.
 */
package com.garnovo.postspeak.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnovo.postspeak.ui.theme.brandBlue
import com.garnovo.postspeak.ui.theme.cardStroke
import com.garnovo.postspeak.ui.theme.textNavyDark

// One row of the language list: items hold (code, display name) pairs.
class LanguageItemContent(
    private val items: List<Pair<String, String>>,
    private val selectedCode: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The index must lie within items, otherwise the lookup throws.
        val (code, name) = items[index]
        // Plain string equality, so if two pairs share the selected code, both rows show as
        // selected.
        val isSelected = code == selectedCode
        // The background and border use the same 14dp shape so the tint fills the rounded outline;
        // clickable comes before padding, so the padded area is tappable too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (isSelected) brandBlue.copy(alpha = 0.08f) else Color.White,
                    RoundedCornerShape(14.dp),
                )
                .border(
                    width = 1.dp,
                    color = if (isSelected) brandBlue else cardStroke,
                    shape = RoundedCornerShape(14.dp),
                )
                .clickable { onSelect(code) }
                .padding(horizontal = 18.dp, vertical = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = name,
                color = textNavyDark,
                fontSize = 16.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            )
            // With SpaceBetween, the name stays at the start and the icon sits at the far end;
            // unselected rows show only the name.
            if (isSelected) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = "Selected",
                    tint = brandBlue,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
