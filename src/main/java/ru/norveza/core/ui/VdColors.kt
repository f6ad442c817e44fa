/*
 * Holds the fixed color palette shared by the Compose UI: dark navy surfaces, separate blue and
 * purple accent groups, status colors, text tones and a set for light cards.
 */
package ru.norveza.core.ui

import androidx.compose.ui.graphics.Color

object VdColors {
    val navy = Color(0xFF01172A)
    val navy2 = Color(0xFF05243E)
    val navy3 = Color(0xFF0A3152)
    val card = Color(0xFF082B49)
    val card2 = Color(0xFF0D385B)
    val cardDeep = Color(0xFF061D32)

    val clientBlue = Color(0xFF0B78FF)
    val clientBlueBright = Color(0xFF1E8BFF)
    val clientCyan = Color(0xFF43C5FF)

    val adminPurple = Color(0xFF7652FF)
    val adminPurple2 = Color(0xFF5B37EB)
    val adminNeon = Color(0xFFA067FF)

    val green = Color(0xFF21D878)
    val red = Color(0xFFFF4E5C)
    val orange = Color(0xFFFFA23A)

    val text = Color(0xFFF7FAFF)
    /**
     * Also used as the placeholder icon tint in CameraSnapshot.
     */
    val muted = Color(0xFF8EA8C1)
    val muted2 = Color(0xFF67849F)
    val hairline = Color(0xFF1A486D)

    val lightCard = Color(0xFFF7FAFD)
    val lightText = Color(0xFF10253B)
    val lightMuted = Color(0xFF60758A)

    /**
     * Alias of clientBlue, so both names always give the same color.
     */
    val blue = clientBlue
}
