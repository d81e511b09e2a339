package com.pelvador.aruco.measurement

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.vision.loadOpenCvNatives
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import com.pelvador.aruco.waitForText

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class MeasurementScreenTest {

    @get:Rule(order = 0)
    val room = RoomFromCompositionRule()

    @get:Rule(order = 1)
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
}
