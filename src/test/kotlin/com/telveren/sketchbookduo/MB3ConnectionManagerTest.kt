package com.telveren.sketchbookduo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.telveren.sketchbookduo.MB3ConnectionManager.ConnectionState
import com.telveren.sketchbookduo.stubs.Mb3StandIn
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manager's handshake rules, against the stand-in device on this machine. */
@RunWith(RobolectricTestRunner::class)
class MB3ConnectionManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val device = Mb3StandIn()
    private var manager: MB3ConnectionManager? = null

    /**
     * The port and two loopback addresses are passed in, and start() is called before the manager
     * is returned.
     */
    private fun started(port: Int = device.port) =
        MB3ConnectionManager(context, port, "127.0.0.1", "127.0.0.1").also { it.start(); manager = it }

    @After
    fun stop() {
        manager?.stop()
        device.close()
    }

    @Test
    fun payloadIsFramedWithOneCrlfAndItsByteLength() = runBlocking {
        // An unvalidated network named "PM2-01" counts as device Wi‑Fi, just as "MB3-01" does in
        // the other tests.
        setWifi("PM2-01", validated = false)
        val manager = started()
        // A payload that already ends in CRLF gets no second one, while "ab" gets one added.
        assertTrue(manager.sendStm("é\r\n").isSuccess)
        assertTrue(manager.sendStm("ab").isSuccess)
        assertEquals(listOf("é\r\n", "ab\r\n"), device.payloads)
        // Both payloads are 4 bytes: "é" takes two UTF-8 bytes plus CR and LF, while "é\r\n" is
        // only 3 characters, so the header counts bytes.
        assertTrue(device.received.contains("@f_wfile00000004\"1:FILE/000.txt\""))
        assertTrue(manager.isActuallyConnected())
        assertEquals(ConnectionState.Connected, manager.state.value)
    }

    @Test
    fun refusedPayloadAndRefusedStopFailTheirCommands() = runBlocking {
        setWifi("MB3-01", validated = false)
        val manager = started()
        device.refused += "payload"
        assertEquals("MB3 returned @NAK", manager.sendStm("x").exceptionOrNull()?.message)
        device.refused += "@stop000"
        assertEquals("MB3 returned @NAK for @stop000", manager.sendOrigin().exceptionOrNull()?.message)
        // When @stop000 is refused, sendOrigin fails and no @home is sent afterwards.
        assertFalse(device.received.contains("@home"))
        device.refused.clear()
        // Once nothing is refused, sendOrigin returns the device's raw reply.
        assertEquals("@ACK\r\n", manager.sendOrigin().getOrNull())
    }

    @Test
    fun aConnectionResetDuringTheProbeLeavesTheManagerFreeAndReconnects() = runBlocking {
        setWifi("MB3-01", validated = false)
        // Port 0 asks the system for a free port.
        val server = ServerSocket(0)
        val firstReset = CountDownLatch(1)
        thread(isDaemon = true) {
            // The first connection reads one byte and closes with SO_LINGER set to 0, which resets
            // the connection instead of closing it normally.
            server.accept().use { it.getInputStream().read(); it.setSoLinger(true, 0) }
            firstReset.countDown()
            // The second connection answers @ACK to every line it receives.
            server.accept().use { s -> s.getInputStream().bufferedReader().lineSequence().forEach { _ -> s.getOutputStream().write("@ACK\r\n".toByteArray()) } }
        }
        val manager = started(server.localPort)
        // The probe that start() sets off is reset by the device.
        assertTrue(firstReset.await(5, TimeUnit.SECONDS))
        // The reset probe must not leave the manager stuck, so the next command reconnects and
        // succeeds.
        assertEquals("@ACK\r\n", manager.sendOrigin().getOrNull())
        server.close()
    }

    @Test
    fun noDeviceListeningFailsToConnect() = runBlocking {
        setWifi("MB3-01", validated = false)
        // The socket is opened and closed at once to obtain a port with no listener.
        val closedPort = ServerSocket(0).use { it.localPort }
        val manager = started(closedPort)
        assertEquals("Failed to connect TCP", manager.sendStm("x").exceptionOrNull()?.message)
        assertEquals("Failed to connect TCP", manager.sendOrigin().exceptionOrNull()?.message)
        assertFalse(manager.isActuallyConnected())
        // A failed connect leaves the state at OnDeviceWifi rather than Connected.
        assertEquals(ConnectionState.OnDeviceWifi, manager.state.value)
    }

    @Test
    fun offTheDeviceWifiNothingIsSent() = runBlocking {
        // A validated network named "HomeNet" is not treated as device Wi‑Fi.
        setWifi("HomeNet", validated = true)
        val manager = started()
        assertEquals("Not on PM2/MB3 Wi‑Fi", manager.sendStm("x").exceptionOrNull()?.message)
        assertEquals("Not on PM2/MB3 Wi‑Fi", manager.sendOrigin().exceptionOrNull()?.message)
        // Both commands fail before any byte reaches the device.
        assertTrue(device.received.isEmpty())
        assertEquals(ConnectionState.NotOnDeviceWifi, manager.state.value)
    }
}
