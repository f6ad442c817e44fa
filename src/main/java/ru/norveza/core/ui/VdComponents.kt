/*
 * Shared pieces of the dark UI: the page column, the headers, the button, the cards, the empty and
 * loading states and the metric tiles, with colours from VdColors and type from MaterialTheme.
 * Some of them build on others: VdMetricCard puts a VdIconTile and its texts inside a VdDarkCard,
 * and VdTopBar places VdBrand beside the bell. Optional parts are drawn only when their callbacks
 * or texts are given, so a caller turns them off by passing null or blank.
 */
package ru.norveza.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A whole tab's page: its blocks in one column with the side margins. */
@Composable
fun VdScreen(content: @Composable ColumnScope.() -> Unit) {
    // The content lambda runs in the Column's scope, so callers can use weight and other
    // ColumnScope modifiers on their blocks directly.
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp), content = content)
}

/** The brand with the page title under it, and the bell when there is an action. */
@Composable
fun VdTopBar(title: String, onAction: (() -> Unit)? = null) {
    // VdBrand gets weight 1f, so it takes all the width the bell leaves and the bell stays at the
    // right edge.
    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        VdBrand(Modifier.weight(1f), subtitle = title)
        // Without onAction no bell is drawn and no space is kept for it; the brand fills the whole
        // row.
        if (onAction != null) {
            IconButton(onClick = onAction) { Icon(Icons.Outlined.Notifications, "Уведомления", tint = VdColors.text) }
        }
    }
}

/**
 * A back arrow, a one-line title and an optional subtitle; the text column takes the width left
 * over, so trailing actions stay at the right edge.
 */
@Composable
fun VdBackHeader(title: String, subtitle: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = VdColors.text) }
        Column(Modifier.weight(1f)) {
            Text(title, color = VdColors.text, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank subtitle leaves out the second line altogether, so the header shrinks to the
            // title's height.
            if (subtitle.isNotBlank()) {
                Text(subtitle, color = VdColors.muted, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Actions are drawn after the text column in the same row; the default empty lambda adds
        // nothing.
        actions()
    }
}

/**
 * A rounded button with a leading icon; PaddingValues(horizontal = ...) leaves the vertical
 * padding at zero, so the height comes from the Button's own minimum.
 */
@Composable
fun VdButton(
    text: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = VdColors.clientBlue,
    contentColor: Color = Color.White,
    horizontalPadding: Dp = 12.dp,
    iconSize: Dp = 16.dp,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = containerColor, contentColor = contentColor),
        contentPadding = PaddingValues(horizontal = horizontalPadding),
    ) {
        Icon(icon, null, Modifier.size(iconSize))
        Spacer(Modifier.width(3.dp))
        // With maxLines = 1 and no ellipsis, a long label is cut off rather than wrapped, keeping
        // the button one line high.
        Text(text, maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * The 12 dp padding sits inside the card, so the modifier given by the caller sizes the card
 * itself and not the content.
 */
@Composable
fun VdDarkCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(15.dp),
        colors = CardDefaults.cardColors(containerColor = VdColors.card, contentColor = VdColors.text),
    ) {
        Column(Modifier.padding(12.dp), content = content)
    }
}

/**
 * A centred title and subtitle for empty lists, with 24 dp above and below.
 */
@Composable
fun VdEmpty(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, color = VdColors.text, fontWeight = FontWeight.Bold)
        Text(subtitle, color = VdColors.muted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun VdLoading() {
    // The spinner sits in the centre of a full-width box, so it is horizontally centred in
    // whatever list area shows it.
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = VdColors.clientBlue)
    }
}

@Composable
fun VdIconTile(icon: ImageVector, tint: Color) {
    // The tile's background is the same tint at 16 % alpha, so the full-tint icon stands out on a
    // faint square of its own hue.
    Box(Modifier.size(38.dp).background(tint.copy(alpha = 0.16f), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(21.dp), tint = tint)
    }
}

@Composable
fun VdMetricCard(
    title: String,
    value: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    icon: ImageVector,
    iconTint: Color,
) {
    // The value comes first in a large bold style, with the title under it.
    VdDarkCard(modifier) {
        VdIconTile(icon, iconTint)
        Spacer(Modifier.size(6.dp))
        Text(value, color = VdColors.text, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(title, color = VdColors.text, style = MaterialTheme.typography.labelMedium)
        // A null subtitle adds no line, so two cards in one row can differ in content height.
        if (subtitle != null) Text(subtitle, color = VdColors.muted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun VdSectionTitle(title: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = VdColors.text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // The action button appears only when both the label and the callback are non-null; either
        // one alone draws nothing.
        if (action != null && onAction != null) TextButton(onClick = onAction) { Text(action, color = VdColors.clientBlue) }
    }
}
