package com.pelvador.aruco.vision

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.domain.model.MeasurementParams
import com.pelvador.aruco.domain.model.MeasurementSession
import com.pelvador.aruco.domain.model.ProjectInfo
import com.pelvador.aruco.presentation.simlab.SimulationLabViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The host has no video decoder (no codecs for MediaCodec, and MediaMetadataRetriever knows only
 * what a test registers), so a picked clip yields no frame and therefore no marker.
 */
@RunWith(AndroidJUnit4::class)
class VideoClipTest {

    @Test
    fun clipWithoutMarkerEndsInTheLabsFailureMessageAndNoReport() {
        loadOpenCvNatives()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val repository = AppContainer.measurementRepository
        val clip = File(app.cacheDir, "wall.mp4").apply { writeBytes(ByteArray(1024)) }
        val session = MeasurementSession(
            id = "clip-session",
            projectInfo = ProjectInfo(projectName = "현장"),
            measurementParams = MeasurementParams(pileNumber = "7", targetLimitMm = "4"),
        )
        val lab = SimulationLabViewModel(repository)

        lab.analyzePickedVideo(app, Uri.fromFile(clip), session)
        val deadline = System.currentTimeMillis() + 15_000
        while (lab.uiState.value.isRunning && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        assertFalse(lab.uiState.value.isRunning)
        assertEquals("영상 분석 실패: 영상 길이를 읽을 수 없습니다.", lab.uiState.value.statusMessage)
        assertNotNull(runBlocking { repository.getSession(session.id) })
        assertNull(runBlocking { repository.getReport(session.id) })
    }
}
