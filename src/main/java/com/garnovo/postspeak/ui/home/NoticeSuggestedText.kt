/*
 * Shows one correction's suggested phrase as a single line of green text.
 */
package com.garnovo.postspeak.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnovo.postspeak.data.entity.CorrectionEntity
import com.garnovo.postspeak.ui.theme.NoticeGreen

/** The suggested correct phrase (green). */
@Composable
fun NoticeSuggestedText(correction: CorrectionEntity) {
    // This matches NoticeOriginalText in padding, size and ellipsis, so the two can sit side by
    // side. It differs only in its fixed green colour and heavier weight.
    Text(
        text = correction.suggested,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        color = NoticeGreen,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
