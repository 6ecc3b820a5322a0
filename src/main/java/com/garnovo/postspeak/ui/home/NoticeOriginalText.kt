/*
 * Shows one correction's original phrase as a single compact line of text in a colour chosen by
 * the caller.
 */
package com.garnovo.postspeak.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnovo.postspeak.data.entity.CorrectionEntity

/** The original (incorrect) text. */
@Composable
fun NoticeOriginalText(correction: CorrectionEntity, tintColor: Color) {
    // maxLines = 1 with Ellipsis cuts long phrases instead of wrapping them. The colour is a
    // parameter here, unlike the fixed green of the suggested text.
    Text(
        text = correction.original,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        color = tintColor,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
