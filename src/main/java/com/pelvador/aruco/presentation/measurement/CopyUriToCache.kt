/*
 * Copies the content behind a Uri into a new timestamped .mp4 in the cache directory and returns
 * that file.
 */
package com.pelvador.aruco.presentation.measurement

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

fun copyUriToCache(
    context: Context,
    uri: Uri,
): File {
    val out = File(context.cacheDir, "blow_${System.currentTimeMillis()}.mp4")
    // A null stream from the resolver makes error throw IllegalStateException.
    context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(out).use { output -> input.copyTo(output) }
    } ?: error("영상 파일을 열 수 없습니다.")
    return out
}
