package ru.norveza.core.media

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import ru.norveza.core.auth.SessionStore

/** The players of the camera screens; the live ones start playing as soon as they are ready. */
object PlayerFactory {
    /** An MPEG-TS live stream with a short buffer, so the picture stays close to real time. */
    fun lowLatencyTs(context: Context, url: String): ExoPlayer =
        ExoPlayer.Builder(context)
            .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(500, 3_000, 250, 500).build())
            .build()
            .apply {
                setMediaSource(ProgressiveMediaSource.Factory(DefaultHttpDataSource.Factory()).createMediaSource(MediaItem.fromUri(url)))
                playWhenReady = true
                prepare()
            }

    fun hls(context: Context, url: String): ExoPlayer =
        ExoPlayer.Builder(context).build().apply {
            setMediaSource(HlsMediaSource.Factory(DefaultHttpDataSource.Factory()).createMediaSource(MediaItem.fromUri(url)))
            playWhenReady = true
            prepare()
        }

    /** The archive segments one after another, each requested with the session's bearer token. */
    fun authenticatedPlaylist(context: Context, urls: List<String>): ExoPlayer {
        val token = SessionStore(context).tokenBlocking()
        val http = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(if (token.isNullOrBlank()) emptyMap() else mapOf("Authorization" to "Bearer $token"))
        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(http))
            .build()
            .apply {
                setMediaItems(urls.map(MediaItem::fromUri))
                prepare()
            }
    }
}
