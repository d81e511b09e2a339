/*
 * Plays the video at the given URI on a loop, with playback starting on its own once the player is
 * ready and the player's own controls shown over it.
 */
package com.pelvador.aruco.presentation.measurement

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * ExoPlayer 기반 영상 미리보기. 오버레이 없이 영상 자체만 반복 재생.
 */
@Composable
fun VideoPreview(
    uri: Uri,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    // Built once and kept across recompositions, so redrawing does not create and prepare a new
    // player each time.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            prepare()
            playWhenReady = true
            repeatMode = Player.REPEAT_MODE_ONE
        }
    }

    // Keyed on Unit, so the release runs only when this composable leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            player.release()
        }
    }

    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                // The factory runs when the view is first created, so the player is attached to it
                // once.
                this.player = player
                useController = true
            }
        },
        modifier = modifier.fillMaxSize()
    )
}
