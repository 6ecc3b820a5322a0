/*
 * Defines the app's light palette, two vertical gradient brushes and the PostSpeakTheme wrapper.
 * The colour constants feed the aliases, the aliases feed the private LightColorScheme, and
 * PostSpeakTheme passes that scheme with a default Typography to MaterialTheme, so composables
 * inside content read these colours through MaterialTheme.colorScheme.
 */
package com.garnovo.postspeak.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// UI 蓝色系统
val BrandBlue = Color(0xFF2563EB)
val BrandBlueDark = Color(0xFF1D4ED8)
val BrandBlueLight = Color(0xFF3B82F6)

val BackgroundSoftBlue = Color(0xFFF2F6FC)
val CardBackground = Color(0xFFFFFFFF)
val CardStroke = Color(0x1A2563EB) // rgba(37,99,235,0.10)
val TextNavyDark = Color(0xFF142440) // 标题用
val TextMuted = Color(0xFF64748B)    // 副标题用
val TextTertiary = Color(0xFF94A3B8) // 更浅灰

val NoticeRed = Color(0xFFEF4444)
/**
 * Each Notice*Bg value is its base colour at alpha 0x1A, about 10% opacity, in the same way as
 * CardStroke.
 */
val NoticeRedBg = Color(0x1AEF4444)
val NoticeGreen = Color(0xFF10B981)
val NoticeGreenBg = Color(0x1A10B981)
val NoticeBlue = BrandBlueLight
val NoticeBlueBg = Color(0x1A3B82F6)

// 别名
val PrimaryGreen = BrandBlue
val BackgroundBeige = BackgroundSoftBlue
val TextPrimary = TextNavyDark
val TextSecondary = TextMuted

val BlueHeroGradient: Brush = Brush.verticalGradient(
    colors = listOf(BrandBlueLight, BrandBlueDark)
)

val CardSoftGradient: Brush = Brush.verticalGradient(
    colors = listOf(Color.White, Color(0xFFEBF3FF))
)

/**
 * Only these six roles are set; every other role keeps the lightColorScheme defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = PrimaryGreen,
    onPrimary = Color.White,
    background = BackgroundBeige,
    onBackground = TextPrimary,
    surface = CardBackground,
    onSurface = TextPrimary
)

@Composable
fun PostSpeakTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography = Typography(),
        content = content
    )
}
