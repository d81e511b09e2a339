package com.pelvador.aruco.measurement

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.drainMainLooperAfter
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.vision.loadOpenCvNatives
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import com.pelvador.aruco.waitForText

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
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

    @Test
    fun aPickedClipIsPreviewedAnalysedWithoutABlowAndClearedBackToTheCamera() {
        loadOpenCvNatives()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        rule.openNextPile()
        rule.waitForText("카메라 오류")
        val sessionId = rule.measurementViewModel().uiState.value.sessionId

        // The user picks a clip in the system's picker.
        rule.onNodeWithText("영상 선택").performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "video/*", picker.intent.action to picker.intent.type)
        val clip = File(rule.activity.cacheDir, "wall.mp4").apply { writeBytes(ByteArray(1024)) }
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
        rule.waitForText("연속 타격 영상 선택됨 · [이 영상 분석]")
        assertTrue(shows(PlayerView::class.java))

        // The host has no video decoder, so the clip yields no frame.
        rule.onNodeWithText("이 영상 분석").performClick()
        rule.waitForText("연속 분석 실패 · 다시 녹화해 주세요")
        rule.onNodeWithText("영상 길이를 읽을 수 없습니다.").assertExists()
        assertTrue(runBlocking { AppContainer.measurementRepository.getSession(sessionId) }!!.savedBlows.isEmpty())

        rule.onNodeWithText("카메라로 돌아가기").performClick()
        rule.waitUntil(5_000) { shows(PreviewView::class.java) }
        assertFalse(shows(PlayerView::class.java))
    }
}
