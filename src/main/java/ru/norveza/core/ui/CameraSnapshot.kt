/*
 * Shows a server-rendered snapshot of one camera, loaded with Coil and sent with the stored
 * session token as a bearer header, inside a dark box with a camera icon behind the image.
 */
package ru.norveza.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.norveza.core.auth.SessionStore
import ru.norveza.core.config.ApiConfig

/** Кадр с камеры через сервер (снапшот). */
@Composable
fun CameraSnapshot(cameraId: Long, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Reads the stored token synchronously each time this composes, so the header follows the
    // current session.
    val token = SessionStore(ctx).tokenBlocking() ?: ""
    // API_BASE is joined without a separator, so it must end with a slash; camera 42 gives
    // API_BASE followed by cameras/42/snapshot.
    val url = "${ApiConfig.API_BASE}cameras/$cameraId/snapshot"
    Box(
        modifier = modifier.background(Color(0xFF071624)),
        contentAlignment = Alignment.Center,
    ) {
        // фоллбэк-иконка, пока грузится изображение
        Icon(Icons.Outlined.Videocam, null, tint = VdColors.muted)
        // Drawn after the icon, the loaded image covers it; Crop fills the box and trims overflow,
        // and a failed load leaves the icon showing.
        AsyncImage(
            model = ImageRequest.Builder(ctx)
                .data(url)
                .addHeader("Authorization", "Bearer $token")
                .crossfade(true)
                .build(),
            contentDescription = "Камера",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
