package com.pelvador.aruco

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.pelvador.aruco.data.local.room.PelvadorDatabase
import com.pelvador.aruco.remote.CloudStub
import java.io.File
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric makes a new Application for every test, but PelvadorDatabase keeps the one instance
 * it built for the process, as on a device. Dropping it before each test's app starts gives every
 * test an empty database of its own, whatever ran before.
 * Registered in META-INF/services, so it runs before every Robolectric test.
 */
class FreshDatabasePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        PelvadorDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The JVM reads its trust store at its first HTTPS call, whichever test makes it, so the
        // stand-in's store (made at its first start) must exist before any test runs.
        if (!File("target/pdam-stub.p12").exists()) {
            CloudStub.start()
            CloudStub.stop()
        }
    }
}

/**
 * The screen tests begin behind the app's test-period gate, so that a job breaking fails them and
 * the calendar does not: TestLock answers "not expired" there. The app's gate stays as it is, and
 * AppStartTest, in the root package, still meets it at the real date. Registered by the
 * robolectric.properties of the screen tests' packages.
 */
@Implements(TestLock::class)
class TestPeriodOpen {
    @Implementation
    fun isExpired(): Boolean = false
}

/**
 * Outer rule around a compose rule: runs what the closed activity left on the main looper.
 * Robolectric drops it when the test ends, and a dropped AndroidUiDispatcher dispatch leaves
 * Compose's global snapshot unapplied for good, so every later compose rule in the JVM never idles.
 */
fun drainMainLooperAfter() = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            try {
                base.evaluate()
            } finally {
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}

// Room and the file repository finish off the main thread, outside the compose rule's idling, so
// screens are awaited by what they show.
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }
