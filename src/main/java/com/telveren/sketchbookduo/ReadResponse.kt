package com.telveren.sketchbookduo

import java.io.BufferedInputStream
import java.net.SocketTimeoutException
import java.nio.charset.Charset

/**
 * Returns null when nothing but whitespace arrived. Before the first byte it waits with no limit,
 * and the 200ms idle cut applies only once data has been read.
 */
private fun BufferedInputStream.readResponse(): String? {
    val buf = ByteArray(1024)
    val sb = StringBuilder()
    var lastByteAt = System.currentTimeMillis()

    while (true) {
        // A read timeout counts as zero bytes, so the loop keeps polling instead of failing.
        val n = try { read(buf) } catch (_: SocketTimeoutException) { 0 }
        // End of stream: nothing more will come.
        if (n < 0) break
        if (n > 0) {
            // Each chunk is decoded on its own as UTF-8.
            sb.append(String(buf, 0, n, Charset.forName("UTF-8")))
            lastByteAt = System.currentTimeMillis()

            val cur = sb.toString()

            // Stop reading as soon as an ACK or NAK has arrived
            if (cur.contains("@ACK") || cur.contains("@NAK")) {
                break
            }
        }

        // If no data yet, keep waiting
        if (sb.isEmpty()) continue

        // If we already have data and no new bytes for a tiny idle gap, break
        if (System.currentTimeMillis() - lastByteAt > 200) break
    }

    val s = sb.toString()
    // An empty or whitespace-only reply becomes null, so callers only need to check for null.
    return s.ifBlank { null }
}
