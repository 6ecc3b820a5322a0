package com.garnovo.postspeak.ui.theme

// Beside Theme.kt's aliases: the same colours under the lower-case names the screens import (a
// file of their own, since BrandBlue and brandBlue share a JVM getter name).
val brandBlue = BrandBlue
val primaryBlue = BrandBlue
val primaryGreen = PrimaryGreen
val backgroundSoftBlue = BackgroundSoftBlue
val backgroundBeige = BackgroundBeige
val cardBackground = CardBackground
val cardStroke = CardStroke
val textNavyDark = TextNavyDark
val textMuted = TextMuted
val textTertiary = TextTertiary
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val noticeRed = NoticeRed
val noticeGreen = NoticeGreen
