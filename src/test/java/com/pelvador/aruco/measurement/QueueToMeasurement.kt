package com.pelvador.aruco.measurement

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.waitForText
import com.pelvador.aruco.data.local.room.PelvadorDatabase
import com.pelvador.aruco.di.AppContainer
import com.pelvador.aruco.presentation.measurement.MeasurementViewModel
import org.junit.rules.ExternalResource

/**
 * The queue's start button and its dialog's confirm, as a user opens the next pile; the
 * Measurement screen is the one with a back button.
 */
fun ComposeTestRule.openNextPile() {
    waitForText("남은 작업", substring = true)
    onNodeWithText("시작").performClick()
    onNode(hasText("시작") and hasAnyAncestor(isDialog())).performClick()
    waitUntil(15_000) { onAllNodesWithContentDescription("뒤로가기").fetchSemanticsNodes().isNotEmpty() }
}

/**
 * In compose-ui-test 1.7 the rule's effect context keeps its test dispatcher beside the one a
 * coroutine switches to, so the Room calls the queue's start dialog makes from its composition
 * coroutine stay on the main thread, which Room refuses; on a device they run on Room's executor.
 * The app's database singleton is built here the same way but allowed the main thread, and closed
 * afterwards; FreshDatabasePlugin drops it before the next test.
 */
class RoomFromCompositionRule : ExternalResource() {
    private val singleton = PelvadorDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        singleton.set(null, Room.databaseBuilder(app, PelvadorDatabase::class.java, "pelvador_pdam.db").allowMainThreadQueries().build())
        AppContainer.init(app)
    }

    override fun after() {
        AppContainer.database.close()
    }
}

/**
 * The view model the Measurement route made: the camera preview is composed with the route's back
 * stack entry as its lifecycle owner, and that entry owns the route's view models.
 */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.measurementViewModel(): MeasurementViewModel {
    fun preview(view: View): PreviewView? = view as? PreviewView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { preview(group.getChildAt(it)) } }
    val entry = preview(activity.window.decorView)!!.findViewTreeLifecycleOwner() as NavBackStackEntry
    return ViewModelProvider(entry)[MeasurementViewModel::class.java]
}
