/*
 * Watches the Wi‑Fi tracker and keeps one TCP socket to the MB3 controller, publishing status
 * through several StateFlows. start() collects the tracker's state: each emission sets the
 * device‑Wi‑Fi flag, and either drops the socket when that Wi‑Fi is gone or launches an @inf000
 * probe. sendInf, sendStm and sendOrigin share one Mutex and each calls ensureSocketConnected,
 * then exchanges CRLF‑terminated commands through sendAndRead. sendAndRead writes, reads until a
 * newline or a timeout, and closes the socket when nothing arrives, so the next call reconnects.
 * start() must run before any send, because the Wi‑Fi flag starts false and every send refuses
 * while it is false.
 */
package com.telveren.sketchbookduo

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.charset.Charset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield

/**
 * MB3ConnectionManager
 *
 * Tracks whether the phone is on the PM2 / MB3 Wi‑Fi and manages the TCP connection
 * to the MB3 controller together with its command handshakes
 * (@inf000, @stop000, @f_wfile, @home).
 *
 * The system properties `mb3.host` (both addresses) and `mb3.port` point the defaults at another
 * host; unset, as on a phone, they are the device's own addresses and port 23.
 */
class MB3ConnectionManager(
    context: Context,
    private val port: Int = System.getProperty("mb3.port")?.toInt() ?: 23,
    private val primaryIp: String = System.getProperty("mb3.host") ?: "169.254.31.2",
    private val fallbackIp: String = System.getProperty("mb3.host") ?: "169.254.31.1",
) {
    /**
     * Single summary of status; Sending covers both sendStm and sendOrigin, and the Error those
     * two set is replaced by finishSending before they return, while an Error from sendInf stays
     * until the next change.
     */
    enum class ConnectionState {
        Idle,
        NotOnDeviceWifi,
        OnDeviceWifi,
        Connecting,
        Connected,
        Sending,
        Error,
    }

    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failing child, such as a probe, from cancelling the others; stop()
     * cancels the whole scope, including a probe in flight.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val wifiTracker = WifiManagerTracker(appContext)

    /**
     * Written by the Wi‑Fi collector, by each send path and by finishSending, so the last writer
     * wins.
     */
    private val _state = MutableStateFlow(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /** True while the Wi‑Fi tracker reports the PM2 / MB3 Wi‑Fi. */
    private val _isOnDeviceWifi = MutableStateFlow(false)
    val isOnDeviceWifi: StateFlow<Boolean> = _isOnDeviceWifi.asStateFlow()

    /** True while we are attempting connect / handshake. */
    private val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting.asStateFlow()

    /** True only when we’ve successfully *talked* to the device checker. */
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /** UI-facing transient flag while the STM/Origin handshake is running. */
    private val _isSendingSTM = MutableStateFlow(false)
    val isSendingSTM: StateFlow<Boolean> = _isSendingSTM.asStateFlow()

    /**
     * Raw text of the most recent reply, or null when the last read got nothing in time.
     */
    private val _lastResponse = MutableStateFlow<String?>(null)
    val lastResponse: StateFlow<String?> = _lastResponse.asStateFlow()

    /**
     * Set only by connectTo after a successful connect and cleared together by disconnectInternal;
     * the send paths use them under sendMutex, but the Wi‑Fi collector may clear them without it.
     */
    private var socket: Socket? = null
    private var input: BufferedInputStream? = null
    private var output: BufferedOutputStream? = null
    /**
     * Which of the two addresses answered, used only in log lines; null whenever no socket is
     * held.
     */
    private var connectedIp: String? = null

    /**
     * One socket carries every command, so the three send paths take this lock to keep a command
     * and its reply from interleaving with another's.
     */
    private val sendMutex = Mutex()

    /**
     * Starting the tracker first lets the direct isOnPm2OrMb3Wifi query below see current data;
     * that query sets the initial state even before the collector's first emission arrives.
     */
    fun start() {
        wifiTracker.start()

        scope.launch {
            wifiTracker.state.collect(MB3ConnectionManagerStartCollector(this@MB3ConnectionManager))
        }

        _state.value = if (wifiTracker.isOnPm2OrMb3Wifi()) ConnectionState.OnDeviceWifi else ConnectionState.NotOnDeviceWifi
        _isOnDeviceWifi.value = wifiTracker.isOnPm2OrMb3Wifi()
    }

    /**
     * Stopping the tracker first prevents new emissions from reopening anything; after
     * scope.cancel, launches on this manager's scope no longer run.
     */
    fun stop() {
        wifiTracker.stop()
        disconnectInternal()
        scope.cancel()
    }

    /**
     * Canonical connection status for UI:
     * Only true after the device has given a valid response.
     */
    fun isActuallyConnected(): Boolean = _isConnected.value

    /**
     * Read-only probe: connects and sends @inf000 to verify the device responds.
     */
    suspend fun sendInf(): Boolean = sendMutex.withLock {
        // Refused without touching the socket; the flag comes only from the tracker's collector.
        if (!_isOnDeviceWifi.value) {
            _state.value = ConnectionState.NotOnDeviceWifi
            return@withLock false
        }

        _isConnecting.value = true
        _state.value = ConnectionState.Connecting

        // Reuses an open socket; otherwise tries the primary address, then the fallback.
        val ok = ensureSocketConnected()
        if (!ok) {
            _isConnecting.value = false
            _isConnected.value = false
            _state.value = ConnectionState.Error
            return@withLock false
        }

        // A null reply means sendAndRead has already closed the socket, so a later call reconnects
        // from scratch.
        val resp = sendAndRead("@inf000\r\n", expectResponse = true, timeoutMs = 1500)
        _lastResponse.value = resp

        // Any device reply counts, for example "@NAK\r\n" gives true, while a timeout (null) gives
        // false and leaves state Error.
        val verified = isInfResponseValid(resp)
        _isConnected.value = verified
        _isConnecting.value = false

        _state.value = if (verified) ConnectionState.Connected else ConnectionState.Error
        return@withLock verified
    }

    /**
     * Sends STM data to the MB3 as part of the movement handshake.
     *
     * This method is serialized (Mutex).
     */
    suspend fun sendStm(stmData: String): Result<String> = sendMutex.withLock {
        // Unlike sendOrigin, this path has no Busy check; the mutex alone orders it after any
        // other send.
        if (!_isOnDeviceWifi.value) {
            _state.value = ConnectionState.NotOnDeviceWifi
            return@withLock Result.failure(IllegalStateException("Not on PM2/MB3 Wi‑Fi"))
        }

        try {
            Log.d(
                TAG_SEND,
                "sendStm() called: chars=${stmData.length} onDeviceWifi=${_isOnDeviceWifi.value}",
            )
            // Set inside the try, so the finally's finishSending clears them on every exit,
            // including the early returns below.
            _isSendingSTM.value = true
            _state.value = ConnectionState.Sending

            val ok = ensureSocketConnected()
            if (!ok) {
                _isConnected.value = false
                _state.value = ConnectionState.Error
                Log.e(TAG_SEND, "sendStm: TCP connect failed")
                return@withLock Result.failure(IllegalStateException("Failed to connect TCP"))
            }

            Log.d(TAG_SEND, "TCP connected: ip=${connectedIp ?: "?"} port=${port}")

            // Makes sure the payload ends in CRLF: "G1\r\n" is kept, "G1" becomes "G1\r\n", and
            // "G1\n" becomes "G1\n\r\n".
            val payload = if (stmData.endsWith("\r\n")) stmData else stmData + "\r\n"

            // The byte count, not the char count, goes into the @f_wfile header; for example
            // "é\r\n" is 3 chars but 4 UTF‑8 bytes.
            val payloadBytes = payload.toByteArray(Charset.forName("UTF-8")).size
            val ip = connectedIp ?: "(not connected yet)"
            // First 400 chars with CR and LF escaped, so the preview stays on one log line.
            val preview = payload.take(400).replace("\r", "\\r").replace("\n", "\\n")
            Log.d(TAG_SEND, "Preparing payload: ip=$ip bytes=$payloadBytes preview=\"$preview\"")

            // 1) stop (validate)
            val stopResp = sendAndRead("@stop000\r\n", expectResponse = true, timeoutMs = 1200)
            _lastResponse.value = stopResp
            Log.d(TAG_SEND, "@stop000 resp=\"${sanitizeForLog(stopResp)}\"")
            // Only the presence of a reply is checked here; an @NAK to @stop000 still continues,
            // unlike in sendOrigin.
            if (stopResp == null) {
                _isConnected.value = false
                _state.value = ConnectionState.Error
                Log.e(TAG_SEND, "sendStm: no response to @stop000")
                return@withLock Result.failure(IllegalStateException("No response to @stop000"))
            }

            // A fixed 300 ms pause before @inf000; delay suspends without blocking a thread but
            // keeps sendMutex held.
            delay(300)

            // 2) inf (validate)
            val infResp = sendAndRead("@inf000\r\n", expectResponse = true, timeoutMs = 1500)
            _lastResponse.value = infResp
            Log.d(TAG_SEND, "@inf000 resp=\"${sanitizeForLog(infResp)}\"")
            // Uses the same lenient markers as sendInf, so an @NAK here still passes.
            if (!isInfResponseValid(infResp)) {
                _isConnected.value = false
                _state.value = ConnectionState.Error
                Log.e(TAG_SEND, "sendStm: invalid @inf000 response")
                return@withLock Result.failure(IllegalStateException("Invalid @inf000 response"))
            }

            // The device answered @inf000 with a valid response.
            _isConnected.value = true

            // 3) begin write
            val lenHex = String.format("%08X", payloadBytes)
            // The length is 8 uppercase hex digits: a 300‑byte payload gives "0000012C" and the
            // command @f_wfile0000012C"1:FILE/000.txt" followed by CRLF.
            val beginCmd = "@f_wfile$lenHex\"1:FILE/000.txt\"\r\n"
            val beginResp = sendAndRead(beginCmd, expectResponse = true, timeoutMs = 2000)
            _lastResponse.value = beginResp
            Log.d(TAG_SEND, "@f_wfile cmd=\"${beginCmd.trim()}\" resp=\"${sanitizeForLog(beginResp)}\"")

            // Only @ACK lets the payload go out; _isConnected stays true here because @inf000 has
            // just succeeded.
            if (beginResp == null || !beginResp.contains("@ACK")) {
                _state.value = ConnectionState.Error
                Log.e(TAG_SEND, "sendStm: device did not ACK @f_wfile")
                return@withLock Result.failure(IllegalStateException("MB3 did not ACK @f_wfile"))
            }

            // 4) payload
            val payloadResp = sendAndRead(payload, expectResponse = true, timeoutMs = 4000)
            _lastResponse.value = payloadResp
            Log.d(TAG_SEND, "STM payload resp=\"${sanitizeForLog(payloadResp)}\"")
            if (payloadResp == null) {
                _state.value = ConnectionState.Error
                Log.e(TAG_SEND, "sendStm: no response after STM payload")
                return@withLock Result.failure(IllegalStateException("No response after STM payload"))
            }

            when {
                // The value of this when is the value of the withLock block; every branch sets
                // Connected because the device answered, and only a reply containing @NAK without
                // @ACK is a failure.
                payloadResp.contains("@ACK") -> {
                    _state.value = ConnectionState.Connected
                    Log.d(TAG_SEND, "STM send SUCCESS (ACK)")
                    Result.success(payloadResp)
                }
                payloadResp.contains("@NAK") -> {
                    _state.value = ConnectionState.Connected
                    Log.e(TAG_SEND, "STM send FAILED (NAK)")
                    Result.failure(IllegalStateException("MB3 returned @NAK"))
                }
                else -> {
                    _state.value = ConnectionState.Connected
                    Log.w(TAG_SEND, "STM send got unexpected response (treating as success)")
                    Result.success(payloadResp)
                }
            }
        } catch (t: Throwable) {
            // Any throwable, including coroutine cancellation, becomes a failed Result and clears
            // the connected flag.
            Log.e(TAG_SEND, "sendStm: exception", t)
            _state.value = ConnectionState.Error
            _isConnected.value = false
            Result.failure(t)
        } finally {
            // Runs on every exit from the try and resets state from the flags; for example, after
            // a missing @f_wfile ACK the Error set above ends up as Connected, because
            // _isConnected is still true.
            finishSending()
        }
    }

    /**
     * Only asks the tracker to re‑check; any change reaches this manager through the collector
     * started in start().
     */
    fun refreshWifiState() {
        wifiTracker.refresh()
    }

    /** Probes with @inf000 when on device Wi‑Fi, not yet connected and not busy. */
    internal suspend fun probeInfIfNeeded() {
        // These checks run outside sendMutex, so two emissions close together may both pass and
        // queue two sendInf calls, which then run one after another.
        if (!_isOnDeviceWifi.value) return
        if (_isConnected.value) return
        if (_isConnecting.value || _isSendingSTM.value) return
        withContext(Dispatchers.IO) {
            sendInf()
        }
    }

    /**
     * Plain substring checks: a reply containing "SN," anywhere passes, while "OK\r\n" fails.
     */
    private fun isInfResponseValid(resp: String?): Boolean {
        // be lenient: any of these markers counts as a valid reply
        if (resp == null) return false
        return resp.contains("V,") ||
            resp.contains("SN,") ||
            resp.contains("@ACK") ||
            resp.contains("@NAK")
    }

    /**
     * Example: "A\r\n\r\nB\r\n" turns into "A\n\n\n\nB\n\n", the run of four newlines shrinks to
     * two, trimming gives "A\n\nB", and escaping gives the single line A\n\nB; anything longer
     * than 260 chars is cut and ends with "…".
     */
    private fun sanitizeForLog(s: String?, maxChars: Int = 260): String {
        if (s == null) return "null"

        val cleaned = s
            .replace("\r", "\n")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()

        val singleLine = cleaned
            .replace("\n", "\\n")
            .replace("\t", "\\t")

        return if (singleLine.length <= maxChars) singleLine else singleLine.take(maxChars) + "…"
    }

    /**
     * Returns the first Wi‑Fi‑transport network in the order allNetworks lists them; any error
     * yields null, and connectTo then uses a plain Socket on the default route.
     */
    private fun getWifiNetworkOrNull(): Network? {
        return try {
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networks = cm.allNetworks
            for (n in networks) {
                val caps = cm.getNetworkCapabilities(n) ?: continue
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return n
                }
            }
            null
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Runs on Dispatchers.IO, because connecting blocks for up to 1500 ms per address.
     */
    private suspend fun ensureSocketConnected(): Boolean = withContext(Dispatchers.IO) {
        val existing = socket
        // isConnected stays true after a close, hence the isClosed check; both reflect only the
        // local side, so a link the peer has dropped is still reused until a write or read fails.
        if (existing != null && existing.isConnected && !existing.isClosed) {
            Log.d(TAG_SEND, "ensureSocketConnected: reuse existing socket to ${connectedIp ?: "?"}:${port}")
            return@withContext true
        }

        // Clears any closed socket and its streams before new ones are assigned.
        disconnectInternal()

        val wifiNet = getWifiNetworkOrNull()
        Log.d(
            TAG_SEND,
            "ensureSocketConnected: wifiNet=${wifiNet != null} primary=$primaryIp fallback=$fallbackIp port=$port",
        )

        // With mb3.host set, both addresses are the same host, so a failing host is tried twice.
        val okPrimary = connectTo(primaryIp, wifiNet)
        Log.d(TAG_SEND, "ensureSocketConnected: connect primary($primaryIp) -> $okPrimary")
        if (okPrimary) {
            connectedIp = primaryIp
            return@withContext true
        }

        val okFallback = connectTo(fallbackIp, wifiNet)
        Log.d(TAG_SEND, "ensureSocketConnected: connect fallback($fallbackIp) -> $okFallback")
        if (okFallback) {
            connectedIp = fallbackIp
            return@withContext true
        }

        connectedIp = null
        return@withContext false
    }

    /**
     * Creating the socket from the Wi‑Fi network's factory keeps this traffic on that network even
     * when another network is the default route.
     */
    private fun connectTo(ip: String, wifiNet: Network?): Boolean {
        return try {
            val s = wifiNet?.socketFactory?.createSocket() ?: Socket()
            s.tcpNoDelay = true
            // Each blocking read then returns within 250 ms, letting the read loop in sendAndRead
            // yield and notice its timeout.
            s.soTimeout = 250 // read timeout; the read loop retries
            Log.d(TAG_SEND, "connectTo: attempting $ip:$port viaWifiNet=${wifiNet != null}")
            s.connect(InetSocketAddress(ip, port), 1500)
            // Fields are assigned only after connect succeeds, so a failed attempt leaves them
            // null.
            socket = s
            input = BufferedInputStream(s.getInputStream())
            output = BufferedOutputStream(s.getOutputStream())
            Log.d(TAG_SEND, "connectTo: connected to $ip:$port")
            true
        } catch (t: Throwable) {
            Log.e(TAG_SEND, "connectTo: failed to connect to $ip:$port", t)
            false
        }
    }

    /**
     * Each close is tried on its own so one failure cannot skip the rest, and the nulls make a
     * repeated call harmless.
     */
    private fun disconnectInternal() {
        try { input?.close() } catch (_: Throwable) {}
        try { output?.close() } catch (_: Throwable) {}
        try { socket?.close() } catch (_: Throwable) {}
        input = null
        output = null
        socket = null
        connectedIp = null
    }

    /**
     * Returns null when no streams are held, when the write fails, when expectResponse is false
     * (no caller passes false), or when nothing arrives in time.
     */
    private suspend fun sendAndRead(
        data: String,
        expectResponse: Boolean,
        timeoutMs: Long,
    ): String? = withContext(Dispatchers.IO) {
        val out = output ?: return@withContext null
        val inp = input ?: return@withContext null

        // Write command
        try {
            out.write(data.toByteArray(Charset.forName("UTF-8")))
            out.flush()
            Log.d(TAG_SEND, "sendAndRead: wrote ${data.length} chars")
        } catch (t: Throwable) {
            Log.e(TAG_SEND, "sendAndRead: write failed", t)
            disconnectInternal()
            return@withContext null
        }

        if (!expectResponse) return@withContext null

        // Read response until a line end arrives
        val resp = withTimeoutOrNull(timeoutMs) {
            // A read timeout yields 0 and the loop goes round again; yield() is where
            // withTimeoutOrNull can stop it, so with the 250 ms read timeout a 1500 ms wait may
            // run to about 1750 ms.
            val buffer = ByteArray(1024)
            val sb = StringBuilder()
            while (true) {
                yield()
                val n = try {
                    inp.read(buffer)
                } catch (_: SocketTimeoutException) {
                    0
                } catch (_: IOException) {
                    -1
                }
                // End of stream or a read error (a reset link) stops the loop; whatever was
                // gathered so far is returned, or null when nothing arrived.
                if (n < 0) break
                if (n > 0) {
                    // Reading stops at the first chunk ending in "\n": "@ACK\r\n" arriving in one
                    // read ends the loop at once.
                    sb.append(String(buffer, 0, n, Charsets.UTF_8))
                    if (sb.endsWith("\n")) break
                }
            }
            // An empty buffer becomes null, so a closed stream with no data is handled like a
            // timeout.
            sb.toString().ifEmpty { null }
        }

        if (resp == null) {
            Log.w(TAG_SEND, "sendAndRead: no response within ${timeoutMs}ms")
            // As after a failed write, the socket is dropped: it may be broken, or a late reply
            // would be read as the answer to the next command.
            disconnectInternal()
        } else {
            Log.d(TAG_SEND, "sendAndRead: got ${resp.length} chars")
        }

        resp
    }

    /**
     * Explicit Origin/Home command.
     *
     * Protocol:
     *  1) @stop000 (validate; must answer without @NAK)
     *  2) @home (validate; @NAK fails, any other answer succeeds)
     */
    suspend fun sendOrigin(): Result<String> = sendMutex.withLock {
        // Checked before the busy test, so off the device Wi‑Fi this always fails as not connected
        // rather than Busy.
        if (!_isOnDeviceWifi.value) {
            _state.value = ConnectionState.NotOnDeviceWifi
            return@withLock Result.failure(IllegalStateException("Not on PM2/MB3 Wi‑Fi"))
        }

        // Unlike sendStm, this refuses with Busy whenever either flag is set, even though it
        // already holds the lock.
        if (_isSendingSTM.value || _isConnecting.value) {
            Log.w(TAG_SEND, "sendOrigin: BUSY (isSendingSTM=${_isSendingSTM.value} isConnecting=${_isConnecting.value})")
            return@withLock Result.failure(IllegalStateException("Busy"))
        }

        Log.d(TAG_SEND, "sendOrigin() called: onDeviceWifi=${_isOnDeviceWifi.value}")
        // Set before the try, but nothing between here and the try can throw, so finishSending
        // still clears it.
        _isSendingSTM.value = true
        _state.value = ConnectionState.Sending

        try {
            val ok = ensureSocketConnected()
            if (!ok) {
                _isConnected.value = false
                _state.value = ConnectionState.Error
                Log.e(TAG_SEND, "sendOrigin: TCP connect failed")
                return@withLock Result.failure(IllegalStateException("Failed to connect TCP"))
            }

            Log.d(TAG_SEND, "sendOrigin: TCP connected ip=${connectedIp ?: "?"} port=$port")

            // 1) stop (validate)
            val stopCmd = "@stop000\r\n"
            Log.d(TAG_SEND, "sendOrigin: sending stop cmd=\"${stopCmd.trim()}\"")
            val stopResp = sendAndRead(stopCmd, expectResponse = true, timeoutMs = 1500)
            _lastResponse.value = stopResp
            Log.d(TAG_SEND, "@stop000 resp=\"${sanitizeForLog(stopResp)}\"")
            if (stopResp == null) {
                _state.value = ConnectionState.Error
                Log.e(TAG_SEND, "sendOrigin: no response to @stop000")
                return@withLock Result.failure(IllegalStateException("No response to @stop000"))
            }
            // Here an @NAK to @stop000 stops the sequence before @home is sent.
            if (stopResp.contains("@NAK")) {
                _state.value = ConnectionState.Error
                Log.e(TAG_SEND, "sendOrigin: STOP returned @NAK")
                return@withLock Result.failure(IllegalStateException("MB3 returned @NAK for @stop000"))
            }

            delay(300)

            // 2) home (validate)
            val homeCmd = "@home\r\n"
            Log.d(TAG_SEND, "sendOrigin: sending home cmd=\"${homeCmd.trim()}\"")
            // @home gets 4000 ms, the same as the STM payload.
            val resp = sendAndRead(homeCmd, expectResponse = true, timeoutMs = 4000)
            _lastResponse.value = resp
            Log.d(TAG_SEND, "@home resp=\"${sanitizeForLog(resp)}\"")
            if (resp == null) {
                _state.value = ConnectionState.Error
                Log.e(TAG_SEND, "sendOrigin: no response to @home")
                return@withLock Result.failure(IllegalStateException("No response to @home"))
            }

            when {
                // Every reply, even @NAK, marks the device as connected because it answered; only
                // @NAK makes the Result a failure.
                resp.contains("@ACK") -> {
                    _state.value = ConnectionState.Connected
                    _isConnected.value = true
                    Log.d(TAG_SEND, "Origin SUCCESS (ACK)")
                    Result.success(resp)
                }
                resp.contains("@NAK") -> {
                    _state.value = ConnectionState.Connected
                    _isConnected.value = true
                    Log.e(TAG_SEND, "Origin FAILED (NAK)")
                    Result.failure(IllegalStateException("MB3 returned @NAK for @home"))
                }
                else -> {
                    _state.value = ConnectionState.Connected
                    _isConnected.value = true
                    Log.w(TAG_SEND, "Origin got unexpected response (treating as success)")
                    Result.success(resp)
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG_SEND, "sendOrigin: exception", t)
            _state.value = ConnectionState.Error
            _isConnected.value = false
            Result.failure(t)
        } finally {
            finishSending()
        }
    }

    /**
     * Leaves _isConnecting untouched; state becomes Connected, OnDeviceWifi or NotOnDeviceWifi
     * purely from the current flags.
     */
    private fun finishSending() {
        _isSendingSTM.value = false
        if (_isOnDeviceWifi.value) {
            _state.value = if (_isConnected.value) ConnectionState.Connected else ConnectionState.OnDeviceWifi
        } else {
            _state.value = ConnectionState.NotOnDeviceWifi
        }
    }

    /** Sends one STM payload through the movement handshake; true when it went through. */
    suspend fun sendPayload(payload: String): Boolean = sendStm(payload).isSuccess

    /**
     * isLoggedInFlow reads MB3App.mb3Manager on every access and returns that instance's
     * isConnected flow.
     */
    companion object {
        private const val TAG_SEND = "MB3Send"

        /** Whether the app-wide manager has talked to the device. */
        val isLoggedInFlow: StateFlow<Boolean> get() = MB3App.mb3Manager.isConnected
    }

    /**
     * Collects WifiManagerTracker.DeviceWifiState updates and applies the appropriate action.
     */
    private class MB3ConnectionManagerStartCollector(
        private val manager: MB3ConnectionManager
    ) : FlowCollector<WifiManagerTracker.DeviceWifiState> {

        /**
         * Runs on the scope's main dispatcher and changes the manager's fields directly, outside
         * sendMutex.
         */
        override suspend fun emit(value: WifiManagerTracker.DeviceWifiState) {
            val onWifi = value.isPm2OrMb3
            manager._isOnDeviceWifi.value = onWifi

            // This also clears the flags of a send that is still running; that send's
            // finishSending then leaves state at NotOnDeviceWifi.
            if (!onWifi) {
                // Left the device Wi-Fi: disconnect + reset flags + NotOnDeviceWifi
                manager.disconnectInternal()
                manager._isConnected.value = false
                manager._isConnecting.value = false
                manager._isSendingSTM.value = false
                manager._state.value = MB3ConnectionManager.ConnectionState.NotOnDeviceWifi
            } else {
                // On the device Wi-Fi: transition NotOnDeviceWifi/Idle -> OnDeviceWifi
                if (manager._state.value == MB3ConnectionManager.ConnectionState.NotOnDeviceWifi ||
                    manager._state.value == MB3ConnectionManager.ConnectionState.Idle) {
                    // Only Idle or NotOnDeviceWifi is changed, so an ongoing Connecting, Sending,
                    // Connected or Error is not overwritten.
                    manager._state.value = MB3ConnectionManager.ConnectionState.OnDeviceWifi
                }

                // Probe INF if needed
                manager.scope.launch {
                    // A probe is launched for every on‑Wi‑Fi emission; probeInfIfNeeded skips it
                    // when already connected or busy, so after a failed probe the next emission
                    // tries again.
                    manager.probeInfIfNeeded()
                }
            }
        }
    }
}
