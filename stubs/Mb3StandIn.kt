// STAND-IN: not the MB3 marking controller (a device) nor its firmware. A plain TCP server on
// 127.0.0.1 at a free port that speaks the commands MB3ConnectionManager sends, so the app's own
// code can run here. It keeps what it received for the tests to read.
package com.telveren.sketchbookduo.stubs

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Collections
import kotlin.concurrent.thread

class Mb3StandIn : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    /** Every command line received (without its CRLF), in order. */
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Every payload received after an acknowledged @f_wfile, byte for byte. */
    val payloads: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Commands this device refuses with @NAK; "payload" refuses the file data. */
    val refused: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    init {
        thread(isDaemon = true) {
            while (true) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    private fun serve(socket: Socket) = socket.use {
        val input = it.getInputStream()
        val output = it.getOutputStream()
        while (true) {
            val line = readLine(input) ?: return
            received += line
            val length = WRITE_FILE.matchEntire(line)?.groupValues?.get(1)?.toInt(16)
            val answer = when {
                line in refused -> "@NAK"
                line == "@inf000" -> "V,1.00,SN,000001"
                line == "@stop000" || line == "@home" -> "@ACK"
                length != null -> "@ACK"
                else -> "@NAK"
            }
            output.write("$answer\r\n".toByteArray())
            output.flush()
            if (length != null && answer == "@ACK") {
                val payload = readExactly(it, input, length)
                payload?.let { bytes -> payloads += String(bytes, Charsets.UTF_8) }
                val ok = payload != null && "payload" !in refused
                output.write((if (ok) "@ACK\r\n" else "@NAK\r\n").toByteArray())
                output.flush()
            }
        }
    }

    private fun readLine(input: InputStream): String? {
        val bytes = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) return bytes.toString().removeSuffix("\r")
            bytes.append(b.toChar())
        }
    }

    /** The declared number of bytes, or null when fewer arrive within a second. */
    private fun readExactly(socket: Socket, input: InputStream, length: Int): ByteArray? {
        val bytes = ByteArray(length)
        var read = 0
        socket.soTimeout = 1000
        try {
            while (read < length) {
                val n = input.read(bytes, read, length - read)
                if (n < 0) return null
                read += n
            }
        } catch (_: SocketTimeoutException) {
            return null
        } finally {
            socket.soTimeout = 0
        }
        return bytes
    }

    override fun close() = server.close()

    private companion object {
        val WRITE_FILE = Regex("@f_wfile([0-9A-F]{8})\"1:FILE/000.txt\"")
    }
}

/** Runs the stand-in alone until stopped. */
fun main() {
    val device = Mb3StandIn()
    println("MB3 stand-in listening on 127.0.0.1:${device.port}")
    Thread.currentThread().join()
}
