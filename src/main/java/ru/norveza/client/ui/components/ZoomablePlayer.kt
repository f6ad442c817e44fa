/*
 * Shows a Media3 player view that can be pinch-zoomed and panned, and that can switch between an
 * inline layout and a fullscreen dialog in landscape. ZoomablePlayer owns the zoom, pan and
 * fullscreen state and hands it to PlayerSurface, which hosts a PlayerView either inline or inside
 * a Dialog. Touch gestures write scale and translation straight onto the video surface and report
 * them back through onTransform, while the view's update block reapplies the stored values, so
 * zoom carries over when the other surface takes over. Entering fullscreen from portrait first
 * requests sensor landscape and sets a pending flag, which a LaunchedEffect completes once the
 * configuration reports landscape; leaving restores the system bars and the recorded orientation.
 */
package ru.norveza.client.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlin.math.abs

/**
 * The state below is remembered here rather than in PlayerSurface, because the inline and
 * fullscreen branches each create their own PlayerView and would otherwise lose zoom and pan on
 * every switch.
 */
@Composable
fun ZoomablePlayer(
    player: Player,
    modifier: Modifier = Modifier,
    startFullscreen: Boolean = false
) {
    val context = LocalContext.current
    // Re-resolved only when the context changes; a null activity makes fullscreen a plain flag
    // flip with no orientation or system-bar work.
    val activity = remember(context) { context.findActivity() }
    val configuration = LocalConfiguration.current

    // fullscreen shows the dialog, while fullscreenPending means landscape has been requested but
    // not yet reported by the configuration; at most one of the two is set by beginFullscreen.
    var fullscreen by remember { mutableStateOf(false) }
    var fullscreenPending by remember { mutableStateOf(false) }
    // zoom stays in 1..4 as written by the gestures, and pan is in pixels of the surface
    // translation, bounded by clampPan.
    var zoom by remember { mutableFloatStateOf(1f) }
    var panX by remember { mutableFloatStateOf(0f) }
    var panY by remember { mutableFloatStateOf(0f) }

    // These hold the orientation and requested orientation seen at entry, and are cleared at the
    // end of leaveFullscreen so the next entry records afresh.
    var orientationBeforeFullscreen by remember { mutableStateOf<Int?>(null) }
    var requestedBeforeFullscreen by remember { mutableStateOf<Int?>(null) }

    fun beginFullscreen() {
        // Repeated calls while fullscreen or already rotating do nothing, so the recorded
        // orientation is not overwritten with the landscape state.
        if (fullscreen || fullscreenPending) return
        if (activity == null) {
            fullscreen = true
            return
        }

        if (orientationBeforeFullscreen == null) {
            orientationBeforeFullscreen = activity.resources.configuration.orientation
            requestedBeforeFullscreen = activity.requestedOrientation
        }

        // When the device is already landscape, no rotation is requested and the dialog opens at
        // once.
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullscreenPending = false
            fullscreen = true
            return
        }

        // The pending flag keeps the dialog closed until the LaunchedEffect below sees the
        // landscape configuration, so the dialog does not open while the screen is still in
        // portrait.
        fullscreenPending = true
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    fun leaveFullscreen() {
        fullscreen = false
        fullscreenPending = false
        // A zoomed view keeps its pan so the same region stays visible inline; at zoom 1 (with
        // 1.001 allowing for float error) the pan is reset.
        if (zoom <= 1.001f) {
            panX = 0f
            panY = 0f
        }

        if (activity != null) {
            // This shows again the activity bars that the fullscreen DisposableEffect hid; the
            // dialog window's own bars go away with the dialog.
            WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())

            // Entering from portrait locks PORTRAIT on exit, and entering from landscape locks
            // LANDSCAPE, so the screen is not left in sensor-landscape mode.
            val targetOrientation =
                if (orientationBeforeFullscreen == Configuration.ORIENTATION_LANDSCAPE) {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }

            activity.requestedOrientation = targetOrientation

            // A fixed lock the activity had before entry, such as PORTRAIT, replaces the target
            // above; unspecified, sensor and full-sensor values are not restored, so the fixed
            // target stays in effect.
            val oldRequested = requestedBeforeFullscreen
            if (
                oldRequested != null &&
                oldRequested != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED &&
                oldRequested != ActivityInfo.SCREEN_ORIENTATION_SENSOR &&
                oldRequested != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            ) {
                activity.requestedOrientation = oldRequested
            }
        }

        orientationBeforeFullscreen = null
        requestedBeforeFullscreen = null
    }

    // Keyed on both values, so it runs again when the rotation lands or when a request starts
    // while the device is already turning.
    LaunchedEffect(configuration.orientation, fullscreenPending) {
        if (fullscreenPending && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullscreenPending = false
            fullscreen = true
        }
    }

    // Runs on first composition and whenever the flag or activity changes; setting startFullscreen
    // back to false does not leave fullscreen.
    LaunchedEffect(startFullscreen, activity) {
        if (startFullscreen && !fullscreen && !fullscreenPending) {
            beginFullscreen()
        }
    }

    // Hides the activity's bars as well as the dialog's; they are shown again by leaveFullscreen,
    // which also runs when the player leaves composition while fullscreen or pending.
    DisposableEffect(fullscreen, activity) {
        // Keyed on fullscreen, so the bars are hidden again on every entry; the empty onDispose
        // leaves restoring to leaveFullscreen.
        if (fullscreen && activity != null) {
            val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        onDispose { }
    }
    DisposableEffect(activity) {
        // Also runs when the activity instance changes, so a rotation or fullscreen state is never
        // left behind on the old activity.
        onDispose { if (fullscreen || fullscreenPending) leaveFullscreen() }
    }

    // Enabled during the pending phase too, so pressing back while the screen is still rotating
    // cancels the request and restores the orientation.
    BackHandler(fullscreen || fullscreenPending) {
        leaveFullscreen()
    }

    if (fullscreen) {
        // Outside taps are turned off here; back reaches the dialog's window, not the activity's
        // BackHandler, so it dismisses the dialog through leaveFullscreen.
        Dialog(
            onDismissRequest = { leaveFullscreen() },
            properties = DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            // Inside Dialog content the hosting view's parent provides the dialog window; if the
            // cast fails, dialogWindow is null and the SideEffect does nothing.
            val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window

            // SideEffect runs after every successful recomposition of the dialog content, so the
            // size, background and hidden bars are reapplied each time.
            SideEffect {
                dialogWindow?.let { window ->
                    WindowCompat.setDecorFitsSystemWindows(window, false)
                    window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.BLACK))
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    val attributes = window.attributes
                    attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
                    attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
                    attributes.gravity = Gravity.CENTER
                    // Short-edge cutout mode exists only from API 28, and it lets the video extend
                    // into the notch area in landscape.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        attributes.layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                    window.attributes = attributes

                    window.decorView.run {
                        // The decor view's layout params may be null before attachment, hence the
                        // safe calls; reassigning them makes the view pick up the new size.
                        val params = window.decorView.layoutParams
                        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
                        params?.height = ViewGroup.LayoutParams.MATCH_PARENT
                        layoutParams = params
                    }

                    val controller = WindowInsetsControllerCompat(window, window.decorView)
                    controller.hide(WindowInsetsCompat.Type.systemBars())
                    controller.systemBarsBehavior =
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

                    // Request full bounds again now and once more after the next layout pass.
                    window.decorView.requestLayout()
                    window.decorView.post {
                        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        window.decorView.requestLayout()
                    }
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // This surface is a new AndroidView, so the stored zoom and pan reach it through
                // the update block rather than through the inline view.
                PlayerSurface(
                    player = player,
                    zoom = zoom,
                    panX = panX,
                    panY = panY,
                    onTransform = { newZoom, newPanX, newPanY ->
                        zoom = newZoom
                        panX = newPanX
                        panY = newPanY
                    },
                    fullscreen = true,
                    onFullscreen = { leaveFullscreen() },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    } else {
        // Only the inline surface receives the caller's modifier; the fullscreen one always fills
        // the dialog.
        PlayerSurface(
            player = player,
            zoom = zoom,
            panX = panX,
            panY = panY,
            onTransform = { newZoom, newPanX, newPanY ->
                zoom = newZoom
                panX = newPanX
                panY = newPanY
            },
            fullscreen = false,
            onFullscreen = { beginFullscreen() },
            modifier = modifier
        )
    }
}

/**
 * Hosts the PlayerView and draws the fullscreen toggles over it; zoom, panX and panY are applied
 * to the view's video surface, and onFullscreen means enter or leave depending on fullscreen.
 */
@Composable
private fun PlayerSurface(
    player: Player,
    zoom: Float,
    panX: Float,
    panY: Float,
    onTransform: (Float, Float, Float) -> Unit,
    fullscreen: Boolean,
    onFullscreen: () -> Unit,
    modifier: Modifier
) {
    Box(modifier = modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            // A released view is detached, so the player keeps no listener or view of it.
            onRelease = { view -> view.player = null },
            factory = { ctx ->
                PlayerView(ctx).apply {
                    this.player = player
                    useController = true
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    // These locals belong to one PlayerView instance and are captured by its touch
                    // listener, tracking the last point for incremental panning and the down point
                    // for tap detection.
                    var lastX = 0f
                    var lastY = 0f
                    var downX = 0f
                    var downY = 0f
                    var moved = false

                    val scaleDetector = ScaleGestureDetector(
                        ctx,
                        object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                            override fun onScale(detector: ScaleGestureDetector): Boolean {
                                val surface = videoSurfaceView ?: return false
                                // Scaling starts from the surface's current scale, not the zoom
                                // parameter; for example, scale 2 with factor 1.5 gives 3, and 3
                                // with factor 1.5 gives 4.5, which is clamped to 4.
                                val currentZoom = surface.scaleX.takeIf { it > 0f } ?: 1f
                                val newZoom = (currentZoom * detector.scaleFactor).coerceIn(1f, 4f)
                                surface.scaleX = newZoom
                                surface.scaleY = newZoom
                                if (newZoom <= 1.001f) {
                                    surface.translationX = 0f
                                    surface.translationY = 0f
                                } else {
                                    // Shrinking the zoom narrows the allowed pan, so the old
                                    // translation is clamped again to keep the edges inside the
                                    // view.
                                    val clamped = clampPan(surface, surface.translationX, surface.translationY, newZoom)
                                    surface.translationX = clamped.first
                                    surface.translationY = clamped.second
                                }
                                onTransform(newZoom, surface.translationX, surface.translationY)
                                // This stops a scrolling parent from taking the pinch as a scroll.
                                parent?.requestDisallowInterceptTouchEvent(true)
                                return true
                            }
                        }
                    )

                    setOnTouchListener { _, event ->
                        val surface = videoSurfaceView
                        // The zoomed check is made before the scale detector consumes the event,
                        // so the event that ends a pinch still pans with the zoom it started with.
                        val zoomed = (surface?.scaleX ?: 1f) > 1.001f
                        scaleDetector.onTouchEvent(event)

                        // Every multi-touch event is consumed here, so two-finger input never
                        // reaches the pan logic or the PlayerView's own tap handling.
                        if (scaleDetector.isInProgress || event.pointerCount > 1) {
                            parent?.requestDisallowInterceptTouchEvent(true)
                            return@setOnTouchListener true
                        }

                        // Returning false at zoom 1 lets PlayerView handle the touch itself, so
                        // taps show and hide the controller as usual.
                        if (surface == null || !zoomed) {
                            return@setOnTouchListener false
                        }

                        when (event.actionMasked) {
                            MotionEvent.ACTION_DOWN -> {
                                lastX = event.x
                                lastY = event.y
                                downX = event.x
                                downY = event.y
                                moved = false
                                parent?.requestDisallowInterceptTouchEvent(true)
                            }
                            MotionEvent.ACTION_MOVE -> {
                                val dx = event.x - lastX
                                val dy = event.y - lastY
                                // A movement of more than 6 pixels from the down point marks a
                                // drag, so the release does not count as a tap.
                                if (abs(event.x - downX) > 6f || abs(event.y - downY) > 6f) {
                                    moved = true
                                }
                                // dx and dy are measured from the previous event, so the surface
                                // follows the finger step by step and clamping never builds up an
                                // offset.
                                val clamped = clampPan(
                                    surface = surface,
                                    requestedX = surface.translationX + dx,
                                    requestedY = surface.translationY + dy,
                                    zoom = surface.scaleX
                                )
                                surface.translationX = clamped.first
                                surface.translationY = clamped.second
                                lastX = event.x
                                lastY = event.y
                                onTransform(surface.scaleX, surface.translationX, surface.translationY)
                                parent?.requestDisallowInterceptTouchEvent(true)
                            }
                            MotionEvent.ACTION_UP -> {
                                parent?.requestDisallowInterceptTouchEvent(false)
                                if (!moved) {
                                    // The listener consumes every event while zoomed, so
                                    // PlayerView never sees the tap, and the controller is shown
                                    // here instead.
                                    showController()
                                }
                            }
                            MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
                        }
                        // All single-finger events are consumed while zoomed, including pointer
                        // actions not matched above.
                        true
                    }
                }
            },
            update = { view ->
                view.player = player
                val surface = view.videoSurfaceView
                if (surface != null) {
                    // Runs after the factory and on each recomposition with new values; it uses
                    // the same 1..4 range as the gesture, so stored state is reapplied to a newly
                    // created view.
                    val safeZoom = zoom.coerceIn(1f, 4f)
                    surface.scaleX = safeZoom
                    surface.scaleY = safeZoom
                    if (safeZoom <= 1.001f) {
                        surface.translationX = 0f
                        surface.translationY = 0f
                    } else {
                        // Before layout the surface width is 0, so clampPan treats it as 1 pixel
                        // and pan collapses to almost 0 until a later update runs.
                        val clamped = clampPan(surface, panX, panY, safeZoom)
                        surface.translationX = clamped.first
                        surface.translationY = clamped.second
                    }
                }
            }
        )
        // In fullscreen both the text button and the icon button call onFullscreen, which is
        // leaveFullscreen in that branch.
        if (fullscreen) {
            Surface(
                modifier = Modifier.align(Alignment.TopStart).padding(12.dp),
                shape = RoundedCornerShape(24.dp),
                color = Color.Black.copy(alpha = 0.68f)
            ) {
                TextButton(
                    onClick = onFullscreen,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 5.dp)
                ) {
                    Text("Выход", color = Color.White)
                }
            }

            Surface(
                modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
                shape = CircleShape,
                color = Color.Black.copy(alpha = 0.55f)
            ) {
                IconButton(onClick = onFullscreen) {
                    Icon(Icons.Default.FullscreenExit, contentDescription = "Закрыть полноэкранный плеер")
                }
            }
        } else {
            // Inline, a single icon button calls onFullscreen, which is beginFullscreen in that
            // branch.
            Surface(
                modifier = Modifier.align(Alignment.TopEnd).padding(10.dp),
                shape = CircleShape,
                color = Color.Black.copy(alpha = 0.55f)
            ) {
                IconButton(onClick = onFullscreen) {
                    Icon(Icons.Default.Fullscreen, contentDescription = "Полноэкранный плеер")
                }
            }
        }
    }
}

/**
 * With the surface scaled about its centre, the scaled content overhangs each side by (width*zoom
 * - width)/2; for example, a width of 1000 at zoom 2 gives maxX 500, so a requested 700 becomes
 * 500 and -800 becomes -500.
 */
internal fun clampPan(surface: View, requestedX: Float, requestedY: Float, zoom: Float): Pair<Float, Float> {
    // At zoom 1 there is no overhang, so pan is reset rather than clamped to a zero-width range.
    if (zoom <= 1.001f) return 0f to 0f

    // A size of 0 before layout is raised to 1, so maxX becomes (zoom - 1)/2, for example 1.5 at
    // zoom 4.
    val width = surface.width.toFloat().coerceAtLeast(1f)
    val height = surface.height.toFloat().coerceAtLeast(1f)
    val maxX = (width * zoom - width) / 2f
    val maxY = (height * zoom - height) / 2f

    return requestedX.coerceIn(-maxX, maxX) to requestedY.coerceIn(-maxY, maxY)
}

/**
 * Unwraps ContextWrapper layers until an Activity is found, and returns null when the chain ends
 * at a context that is not a wrapper.
 */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
