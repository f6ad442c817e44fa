package ru.norveza.core.ui

import androidx.compose.ui.graphics.Color

/**
 * App palette as ARGB literals; the leading FF in each value is full opacity.
 */
object VdColors {
    val Navy = Color(0xFF01172A)
    val Navy2 = Color(0xFF05243E)
    val Navy3 = Color(0xFF0A3152)
    val Card = Color(0xFF082B49)
    val Card2 = Color(0xFF0D385B)
    val CardDeep = Color(0xFF061D32)

    /**
     * Client accents; the Admin colors below are the purple counterparts.
     */
    val ClientBlue = Color(0xFF0B78FF)
    val ClientBlueBright = Color(0xFF1E8BFF)
    val ClientCyan = Color(0xFF43C5FF)

    val AdminPurple = Color(0xFF7652FF)
    val AdminPurple2 = Color(0xFF5B37EB)
    val AdminNeon = Color(0xFFA067FF)

    val Green = Color(0xFF21D878)
    val Red = Color(0xFFFF4E5C)
    val Orange = Color(0xFFFFA23A)

    val Text = Color(0xFFF7FAFF)
    val Muted = Color(0xFF8EA8C1)
    val Muted2 = Color(0xFF67849F)
    val Hairline = Color(0xFF1A486D)

    val LightCard = Color(0xFFF7FAFD)
    val LightText = Color(0xFF10253B)
    val LightMuted = Color(0xFF60758A)

    /**
     * Alias of ClientBlue, so both names always give the same color.
     */
    val Blue = ClientBlue

    /**
     * The lower-case names that the screens read, each the colour above of the same name; the
     * JVM names keep their getters apart from those of the capitalised ones.
     */
    @get:JvmName("navyAlias") val navy = Navy
    @get:JvmName("navy2Alias") val navy2 = Navy2
    @get:JvmName("navy3Alias") val navy3 = Navy3
    @get:JvmName("card2Alias") val card2 = Card2
    @get:JvmName("cardDeepAlias") val cardDeep = CardDeep
    @get:JvmName("clientBlueAlias") val clientBlue = ClientBlue
    @get:JvmName("clientCyanAlias") val clientCyan = ClientCyan
    @get:JvmName("adminPurpleAlias") val adminPurple = AdminPurple
    @get:JvmName("greenAlias") val green = Green
    @get:JvmName("redAlias") val red = Red
    @get:JvmName("orangeAlias") val orange = Orange
    @get:JvmName("textAlias") val text = Text
    @get:JvmName("mutedAlias") val muted = Muted
    @get:JvmName("hairlineAlias") val hairline = Hairline
}
