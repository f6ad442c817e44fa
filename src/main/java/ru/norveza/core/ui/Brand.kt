/*
 * Draws the brand mark and a logo-plus-title row, switching image, accent colour and label between
 * a client and an admin variant by one admin flag. VdBrand picks the mark size, the gap and the
 * title style from large, then passes admin on to VdLogoMark so both parts match.
 */
package ru.norveza.core.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.norveza.core.R

@Composable
fun VdLogoMark(size: Dp, admin: Boolean = false, modifier: Modifier = Modifier) {
    // The accent colours only the glow behind the image, not the image itself.
    val accent = if (admin) VdColors.adminPurple else VdColors.clientBlue
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // Drawn first so the logo sits on top; the radial gradient fades from 24% to 7% of the
        // accent alpha, then to transparent at its edge.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        listOf(
                            accent.copy(alpha = 0.24f),
                            accent.copy(alpha = 0.07f),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
        // The inset is 3.5% of size on each side, so a 42dp mark leaves about 1.47dp of glow
        // showing around the logo.
        Image(
            painterResource(if (admin) R.drawable.vd_brand_admin else R.drawable.vd_brand_client),
            if (admin) "ВД-КОНТРОЛЬ Админ" else "ВД-КОНТРОЛЬ",
            Modifier
                .fillMaxSize()
                .padding(size * 0.035f),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
fun VdBrand(
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    large: Boolean = false,
    admin: Boolean = false,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Large gives a 92dp mark with a 12dp gap; otherwise the mark is 42dp with an 8dp gap.
        VdLogoMark(if (large) 92.dp else 42.dp, admin = admin)
        Spacer(Modifier.width(if (large) 12.dp else 8.dp))
        // With fill = false the column may stay narrower than its weighted share, yet it can still
        // shrink so long text ellipsizes instead of widening the row.
        Column(Modifier.weight(1f, fill = false)) {
            Text(
                if (admin) "ВД-КОНТРОЛЬ Админ" else "ВД-КОНТРОЛЬ",
                color = VdColors.text,
                fontWeight = FontWeight.ExtraBold,
                style = if (large) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Null, empty and whitespace-only subtitles all skip the second line.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    color = if (admin) VdColors.adminPurple else VdColors.muted,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
