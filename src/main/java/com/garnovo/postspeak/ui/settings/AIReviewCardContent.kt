/*
 * Renders the AI review settings card as a ColumnScope extension, drawing entirely from values
 * passed in by the caller and holding no state of its own. Taps go back to SettingsViewModel
 * (setUseCustomProvider, updateServerRegion) or set the caller-owned showRedeemDialog flag. The
 * credits, redeem button and region picker appear only while the official service is selected.
 */
package com.garnovo.postspeak.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnovo.postspeak.ui.theme.brandBlue
import com.garnovo.postspeak.ui.theme.cardBackground
import com.garnovo.postspeak.ui.theme.cardStroke
import com.garnovo.postspeak.ui.theme.textPrimary
import com.garnovo.postspeak.ui.theme.textSecondary
import com.garnovo.postspeak.ui.theme.textTertiary

// AI 评估设置卡片内容：官方服务选项、服务点数与服务区域选择。
@Composable
internal fun ColumnScope.AIReviewCardContent(
    viewModel: SettingsViewModel,
    useCustomProvider: Boolean,
    isLoadingCredits: Boolean,
    serviceCreditsRemaining: Int,
    showRedeemDialog: MutableState<Boolean>,
    workerServerRegion: String,
) {
    // The inner Column adds 16dp padding around the card body. Layout inside it depends only on
    // the parameters, so the caller must recompose with fresh values after any view-model change.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // PostSpeak 官方服务选项
        Row(
            modifier = Modifier.fillMaxWidth().clickable { viewModel.setUseCustomProvider(false) },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The radio and the whole row both call setUseCustomProvider(false), so a tap anywhere
            // on the row selects the official service. This row only ever sets false.
            RadioButton(
                selected = !useCustomProvider,
                onClick = { viewModel.setUseCustomProvider(false) },
                colors = RadioButtonDefaults.colors(selectedColor = brandBlue),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) gives the two text lines all width left over after the radio button and
            // the 8dp spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "PostSpeak 官方智能", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(text = "云端高阶发音语法评估", color = textSecondary, fontSize = 12.sp)
            }
        }

        // When useCustomProvider is true, this whole block is skipped and the card shows only the
        // option row above.
        if (!useCustomProvider) {
            Spacer(modifier = Modifier.height(14.dp))
            HorizontalDivider(color = cardStroke)
            Spacer(modifier = Modifier.height(14.dp))

            // 点数展示
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(text = "服务点数 (Service Credits)", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // While isLoadingCredits is true, "..." is shown instead of the number, so a stale
                // or default count is not displayed. Once loaded, a value of 0 renders as "0".
                Text(
                    text = if (isLoadingCredits) "..." else "$serviceCreditsRemaining",
                    color = brandBlue,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Spacer(modifier = Modifier.height(10.dp))
            // The button only sets the shared MutableState to true. Showing the dialog and
            // resetting the flag afterwards are up to whoever owns showRedeemDialog.
            Button(
                onClick = { showRedeemDialog.value = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = brandBlue),
                shape = RoundedCornerShape(10.dp),
            ) { aiReviewRedeemButtonLabel() }

            Spacer(modifier = Modifier.height(16.dp))
            HorizontalDivider(color = cardStroke)
            Spacer(modifier = Modifier.height(14.dp))

            // 双主区域选路器
            Text(text = "服务区域 (Service Region)", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(8.dp))
            // The row is clipped before the 8%-alpha brand tint is drawn, so the tint has rounded
            // corners. The 3dp inner padding leaves the selected segment visibly inset.
            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(brandBlue.copy(alpha = 0.08f)).padding(3.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // This is an exact, case-sensitive string match. A region such as "Asia" or any
                // value other than "asia" or "global" leaves both segments unhighlighted.
                val isAsia = (workerServerRegion == "asia")
                // The selected segment gets the card background and a 2dp shadow, while the other
                // segment stays transparent over the tinted row. Tapping a segment calls
                // updateServerRegion with that region's key even if it is already selected.
                Surface(
                    modifier = Modifier.weight(1f).clickable { viewModel.updateServerRegion("asia") },
                    shape = RoundedCornerShape(6.dp),
                    color = if (isAsia) cardBackground else Color.Transparent,
                    shadowElevation = if (isAsia) 2.dp else 0.dp,
                ) { asiaRegionOptionContent(isAsia) }

                // isGlobal is tested against the same string as isAsia, so at most one segment is
                // highlighted at a time.
                val isGlobal = (workerServerRegion == "global")
                Surface(
                    modifier = Modifier.weight(1f).clickable { viewModel.updateServerRegion("global") },
                    shape = RoundedCornerShape(6.dp),
                    color = if (isGlobal) cardBackground else Color.Transparent,
                    shadowElevation = if (isGlobal) 2.dp else 0.dp,
                ) { globalRegionOptionContent(isGlobal) }
            }
            Spacer(modifier = Modifier.height(6.dp))
            Text(text = "优先连接所选区域服务器，无法连通时自动尝试备用节点。", color = textTertiary, fontSize = 11.sp)
        }
    }
}
