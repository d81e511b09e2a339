package com.pelvador.aruco.remote

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.concurrent.thread

/**
 * 삼각대 폰의 Wi-Fi HTTP 서버. 같은 Wi-Fi의 조종 폰이 "GET /start?pin=1234" 식으로 요청하면
 * 경로와 PIN을 handler에 넘기고, handler가 준 코드와 JSON을 그대로 답한다.
 */
class MeasurementLanServer(
    private val port: Int = 17890,
    private val handler: (path: String, pin: String) -> Pair<Int, String>,
) {
    private var server: ServerSocket? = null
    private var loop: Thread? = null

    fun start() {
        // Bound here, not on the thread, so a client may connect as soon as start returns.
        val socket = ServerSocket(port)
        server = socket
        loop = thread(name = "remote-lan", isDaemon = true) {
            // stop() closes the socket, which makes accept throw and ends the loop.
            while (!socket.isClosed) {
                try {
                    // A connection that raced stop() is dropped unanswered.
                    socket.accept().use { if (!socket.isClosed) serve(it) }
                } catch (_: Exception) {
                }
            }
        }
    }

    fun stop() {
        try { server?.close() } catch (_: Exception) {}
        // The port stays bound until the blocked accept returns; waiting for it lets the next
        // start() bind the same port.
        loop?.join(1000)
        server = null
        loop = null
    }

    private fun serve(client: Socket) {
        // One request at a time: a client that never finishes its request must not hold the
        // server for long.
        client.soTimeout = 5000
        val reader = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val target = reader.readLine()?.split(" ")?.getOrNull(1) ?: return
        // The headers are read to their end: closing with unread bytes would reset the
        // connection before the client reads the answer.
        while (!reader.readLine().isNullOrEmpty()) {}
        val path = target.substringBefore('?')
        val pin = target.substringAfter('?', "").split('&')
            .firstOrNull { it.startsWith("pin=") }
            ?.let { URLDecoder.decode(it.removePrefix("pin="), "UTF-8") }
            .orEmpty()
        val (code, json) = handler(path, pin)
        val body = json.toByteArray(Charsets.UTF_8)
        val head = "HTTP/1.1 $code ${if (code == 200) "OK" else "Forbidden"}\r\n" +
            "Content-Type: application/json; charset=utf-8\r\n" +
            "Content-Length: ${body.size}\r\n" +
            "Connection: close\r\n\r\n"
        client.getOutputStream().apply {
            write(head.toByteArray(Charsets.ISO_8859_1))
            write(body)
            flush()
        }
    }

    companion object {
        /** 이 기기의 첫 번째 루프백이 아닌 IPv4 주소, 없으면 null */
        fun localIpv4(): String? = try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?.hostAddress
        } catch (_: Exception) {
            null
        }
    }
}
