package com.pelvador.aruco.measurement

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.drainMainLooperAfter
import com.pelvador.aruco.simulation.SyntheticTrajectoryGenerator
import com.pelvador.aruco.vision.ArUcoFrameDetector
import com.pelvador.aruco.vision.loadOpenCvNatives
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.Objdetect
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import com.pelvador.aruco.waitForNoText
import com.pelvador.aruco.waitForText

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(shadows = [MeasurementScreenTest.HostClip::class, MeasurementScreenTest.HostBitmapToMat::class])
class MeasurementScreenTest {

    // Runs what the clip's screen left on the main looper, so later compose rules can idle.
    @get:Rule(order = 0)
    val drain = drainMainLooperAfter()

    @get:Rule(order = 1)
    val room = RoomFromCompositionRule()

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun withoutCameraPermissionItSaysSoAndWithItTheBindFailureIsTheScreensCameraError() {
        // With location allowed, the camera prompt is the screen's only permission request.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        rule.openNextPile()
        // The user refuses the system's camera prompt.
        rule.waitUntil(15_000) { shadowOf(rule.activity).lastRequestedPermission != null }
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.waitForText("카메라 권한이 필요합니다.")

        // The user allows the camera in the system settings and opens the pile again.
        loadOpenCvNatives()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithContentDescription("뒤로가기").performClick()
        rule.openNextPile()
        rule.waitForText("카메라 오류")
        // CameraManager's own message: the host has no camera, so its last bind profile finds none.
        rule.onNodeWithText("No back camera available.").assertExists()
        rule.onNodeWithText("카메라 권한이 필요합니다.").assertDoesNotExist()
    }

    private fun shows(type: Class<out View>): Boolean {
        fun find(view: View): Boolean =
            type.isInstance(view) || (view as? ViewGroup)?.let { g -> (0 until g.childCount).any { find(g.getChildAt(it)) } } == true
        return find(rule.activity.window.decorView)
    }

    /** The user picks a clip in the system's picker; the app analyses its own copy of it. */
    private fun pickClip() {
        rule.onNodeWithText("영상 선택").performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "video/*", picker.intent.action to picker.intent.type)
        val clip = File(rule.activity.cacheDir, "wall.mp4").apply { writeBytes(ByteArray(1024)) }
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
        rule.waitForText("연속 타격 영상 선택됨 · [이 영상 분석]")
        assertTrue(shows(PlayerView::class.java))
    }

    @Test
    fun aPickedClipsBlowsReachTheBurstDialogAClipWithoutTheMarkerIsRefusedAndTheCameraReturns() {
        loadOpenCvNatives()
        AppContainer.preferences.targetBlowCount = 3
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        rule.openNextPile()
        rule.waitForText("카메라 오류")
        val vm = rule.measurementViewModel()
        val sessionId = vm.uiState.value.sessionId

        // The marker sinks as a pile does under three blows, moved by the scale the app's own
        // detector reads from the still marker.
        val nets = listOf(2.6, 3.9, 3.1)
        val still = ArUcoFrameDetector(vm.effectiveMarkerMm())
        val mmPerPx = still.detect(HostClip.frame(0.0)).mmPerPixel!!
        still.release()
        HostClip.dropsPx = SyntheticTrajectoryGenerator.generate(SyntheticTrajectoryGenerator.Scenario("clip", nets))
            .map { it.yMm / mmPerPx }
        pickClip()
        rule.onNodeWithText("이 영상 분석").performClick()
        rule.waitForText("3타 검출 · 소장 확인 후 일괄 저장")
        val fields = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))
        nets.forEachIndexed { i, net ->
            val read = fields[i * 3].fetchSemanticsNode().config[SemanticsProperties.EditableText].text.toDouble()
            assertTrue("blow ${i + 1}: $read vs $net", abs(read - net) <= 0.5)
        }
        rule.onNodeWithText("재측정 (Discard)").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForNoText("3타 검출 · 소장 확인 후 일괄 저장")

        // The same wall without the marker.
        HostClip.dropsPx = HostClip.dropsPx.map { null }
        pickClip()
        rule.onNodeWithText("이 영상 분석").performClick()
        rule.waitForText("연속 분석 실패 · 다시 녹화해 주세요")
        rule.onNodeWithText("영상에서 ArUco 마커를 찾지 못했습니다.").assertExists()
        assertTrue(runBlocking { AppContainer.measurementRepository.getSession(sessionId) }!!.savedBlows.isEmpty())

        rule.onNodeWithText("카메라로 돌아가기").performClick()
        rule.waitUntil(5_000) { shows(PreviewView::class.java) }
        assertFalse(shows(PlayerView::class.java))
    }

    /**
     * The host has no video decoder: MediaCodecVideoFrameReader finds no track, and VideoFrameReader
     * falls back to the retriever, as on a device whose codec fails. This retriever serves a 60 fps
     * clip of a white wall whose marker (DICT_4X4_50 id 0) stands dropsPx[i] pixels below its rest
     * in frame i, or is absent where that is null.
     */
    @Implements(MediaMetadataRetriever::class)
    class HostClip {
        @Implementation
        fun setDataSource(path: String) = Unit

        @Implementation
        fun extractMetadata(key: Int): String? =
            if (key == MediaMetadataRetriever.METADATA_KEY_DURATION) "${dropsPx.size * 1000L / FPS}" else null

        @Implementation
        fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
            val index = (timeUs * FPS / 1e6).roundToInt()
            return if (index < dropsPx.size) frame(dropsPx[index]) else null
        }

        @Implementation
        fun release() = Unit

        companion object {
            private const val FPS = 60
            private const val W = 640
            private const val H = 480
            private const val SIDE = 200
            private const val OPAQUE = 0xFF shl 24
            var dropsPx: List<Double?> = emptyList()

            fun frame(dropPx: Double?): Bitmap {
                val wall = Mat(H, W, CvType.CV_8UC1, Scalar(255.0))
                if (dropPx != null) {
                    val marker = Mat()
                    Objdetect.generateImageMarker(Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_50), 0, SIDE, marker, 1)
                    marker.copyTo(wall.submat(100, 100 + SIDE, (W - SIDE) / 2, (W + SIDE) / 2))
                    // Moved sub-pixel, as a camera sees a marker sink by a fraction of a pixel.
                    val shift = Mat(2, 3, CvType.CV_64F).apply { put(0, 0, 1.0, 0.0, 0.0, 0.0, 1.0, dropPx) }
                    Imgproc.warpAffine(wall, wall, shift, wall.size(), Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, Scalar(255.0))
                    marker.release()
                    shift.release()
                }
                val luma = ByteArray(W * H).also { wall.get(0, 0, it) }
                wall.release()
                val argb = IntArray(W * H) { (luma[it].toInt() and 0xFF).let { v -> OPAQUE or (v shl 16) or (v shl 8) or v } }
                return Bitmap.createBitmap(argb, W, H, Bitmap.Config.ARGB_8888)
            }
        }
    }

    /** OpenCV's Utils.bitmapToMat has no host library: the bitmap's pixels as the RGBA Mat it fills. */
    @Implements(Utils::class)
    class HostBitmapToMat {
        companion object {
            @JvmStatic
            @Implementation
            fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
                val argb = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(argb, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val rgba = ByteArray(argb.size * 4)
                argb.forEachIndexed { i, c ->
                    rgba[4 * i] = (c shr 16).toByte()
                    rgba[4 * i + 1] = (c shr 8).toByte()
                    rgba[4 * i + 2] = c.toByte()
                    rgba[4 * i + 3] = (c ushr 24).toByte()
                }
                mat.create(bitmap.height, bitmap.width, CvType.CV_8UC4)
                mat.put(0, 0, rgba)
            }
        }
    }
}
