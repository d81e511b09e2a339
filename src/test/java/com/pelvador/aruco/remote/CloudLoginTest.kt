package com.pelvador.aruco.remote

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelvador.aruco.MainActivity
import com.pelvador.aruco.drainMainLooperAfter
import com.pelvador.aruco.waitForText
import com.pelvador.aruco.di.AppContainer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1800dp-mdpi")
class CloudLoginTest {
    // The v1 rule's default unconfined effect dispatcher would resume the screens' coroutines on
    // the IO thread after withContext(Dispatchers.IO); on a device they come back to the main thread.
    // A standard one never runs performScrollTo's scroll, so the screen is tall enough for Settings.
    @get:Rule(order = 0)
    val drain = drainMainLooperAfter()
    /**
     * Lower order is the outer rule, so drainMainLooperAfter wraps the compose rule.
     */
    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * A getter, so each use reads AppContainer's current preferences.
     */
    private val prefs get() = AppContainer.preferences

    @Test
    fun loginScreenSignsInWithTheRightPasswordAndShowsTheServerMessageForAWrongOne() {
        // PelvadorApplication signed in the local demo; a signed-out user with own field settings.
        prefs.clearAuth()
        // These values differ from what the sign-in leaves, so the assertions after it can show
        // that they were replaced.
        prefs.markerSizeMm = 138.0; prefs.strikeMode = "SINGLE"; prefs.remoteLinkMode = "WIFI"
        prefs.targetBlowCount = 3; prefs.deadTimeSec = 3.0
        rule.onNodeWithText("설정").performClick()
        rule.onNodeWithText("로그인하지 않음 · 서버 리모컨을 쓰려면 로그인하세요").assertExists()
        rule.onNodeWithText("로그인").performClick()
        rule.waitForText("회사코드")
        rule.onNodeWithText("회사코드").performTextReplacement("DEMOCO")
        rule.onNodeWithText("사용자 아이디").performTextReplacement("demo")
        rule.onNodeWithText("비밀번호").performTextReplacement("wrong")
        rule.onNodeWithText("로그인").performClick()
        rule.waitForText("회사코드, 아이디 또는 비밀번호가 올바르지 않습니다")
        // The failed login changes neither the login state, the local settings, nor the server
        // address.
        assertFalse(prefs.isLoggedIn)
        assertEquals("SINGLE", prefs.strikeMode)
        assertEquals("https://maker.example/pdam", prefs.serverUrl)

        rule.onNodeWithText("비밀번호").performTextReplacement("demo1234")
        rule.onNodeWithText("로그인").performClick()
        rule.waitForText("예시회사 데모 · demo · 호기 RIG-1")
        rule.onNodeWithText("로그아웃").assertExists()
        // A server sign-in, not the local test one.
        assertTrue(prefs.isLoggedIn && !prefs.isLocalTest)
        assertEquals(listOf("DEMOCO", "예시회사 데모", "demo", "camera"),
            listOf(prefs.companyCode, prefs.companyName, prefs.userLogin, prefs.userRole))
        // The sign-in replaced each setting made above: 138 became 150, SINGLE became BURST, WIFI
        // became SERVER, 3 blows became 5, and a 3 s dead time became 30.
        assertEquals(150.0, prefs.markerSizeMm, 0.0)
        assertEquals(listOf("BURST", "SERVER"), listOf(prefs.strikeMode, prefs.remoteLinkMode))
        assertEquals(5, prefs.targetBlowCount)
        assertEquals(30.0, prefs.deadTimeSec, 0.0)
    }

    @Test
    fun logoutClearsTheLoginEndsTheServerSessionAndOpensLogin() {
        // Signing in through the API first means the screen starts logged in with a token the stub
        // knows.
        assertTrue(PelvadorCloudApi(prefs).login("DEMOCO", "demo", "demo1234").ok)
        val token = prefs.authToken
        rule.onNodeWithText("설정").performClick()
        rule.onNodeWithText("로그아웃").performClick()
        rule.waitForText("비밀번호")
        // The logout call runs on its own thread and clears the login after the server dropped it.
        rule.waitUntil(10_000) { !prefs.isLoggedIn }
        // Every account field is empty, so their concatenation is the empty string.
        assertEquals("", prefs.companyCode + prefs.companyName + prefs.userLogin + prefs.userRole)
        // The stub now refuses the old token.
        assertEquals(401, rigsStatus(token))
    }

    /**
     * Calls the rig list with the given token and returns only the HTTP status code.
     */
    private fun rigsStatus(token: String): Int {
        val conn = URL("https://maker.example/pdam/v1/rigs").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        return conn.responseCode.also { conn.disconnect() }
    }

    companion object {
        /**
         * Started once per class, so both tests share the same stub state.
         */
        @BeforeClass @JvmStatic fun startStub() = CloudStub.start()
        @AfterClass @JvmStatic fun stopStub() = CloudStub.stop()
    }
}
