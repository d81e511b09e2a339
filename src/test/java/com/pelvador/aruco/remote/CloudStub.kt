package com.pelvador.aruco.remote

import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * stubs/PdamCloudStub.java in its own process (an HTTPS server inside the Robolectric JVM fails its
 * handshakes under Conscrypt). It serves https://127.0.0.1:443/pdam, which the surefire argLine's
 * hosts file and trust store make the app's fixed https://maker.example/pdam and the default
 * https://app-server.example/pdam. Start in @BeforeClass, stop in @AfterClass: one class at a time
 * can hold port 443, and each class gets the stand-in's fresh in-memory state.
 */
object CloudStub {
    private var process: Process? = null

    /** The stand-in's output lines, e.g. "measurement DEMOCO {...}" for each upload it kept. */
    val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun start() {
        lines.clear()
        // The store is made by keytool before "ready", so it exists before this JVM's first HTTPS call.
        val p = ProcessBuilder(
            System.getProperty("java.home") + "/bin/java", "stubs/PdamCloudStub.java", "--port", "0",
            "--https", "--keystore", "target/pdam-stub.p12", "--storepass", "changeit",
        ).redirectErrorStream(true).start()
        process = p
        Thread {
            p.inputStream.bufferedReader().forEachLine { lines.add(it); println("stub: $it") }
        }.apply { isDaemon = true }.start()
        val end = System.currentTimeMillis() + 30_000
        while (lines.none { it.startsWith("ready") }) {
            check(p.isAlive && System.currentTimeMillis() < end) { "stand-in did not start: $lines" }
            Thread.sleep(50)
        }
    }

    fun stop() {
        process?.let { it.destroy(); it.waitFor(10, TimeUnit.SECONDS) }
        process = null
    }
}
