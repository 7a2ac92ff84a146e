package expo.modules.scrylightstream

import android.util.Base64
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * Game control link. Frames arrive base64 and leave as UDP datagrams to a
 * connected IPv4 host, marked with traffic class 0xB8 (DSCP EF).
 */
object PadLink {
    private var socket: DatagramSocket? = null

    // Only dotted IPv4 literals are accepted as hosts.
    private val IPV4 =
        Regex("""^(25[0-5]|2[0-4]\d|1?\d?\d)(\.(25[0-5]|2[0-4]\d|1?\d?\d)){3}$""")

    @Synchronized
    fun open(host: String, port: Int): Boolean {
        // The previous socket is closed even when the new host or port is rejected.
        closeLocked()
        // A literal IPv4 host means getByName does no lookup; each octet must be 0..255. The port
        // must be 1..65535.
        if (!IPV4.matches(host) || port <= 0 || port >= 65536) return false
        // Kept outside the try, so a socket whose connect fails is closed.
        var s: DatagramSocket? = null
        return try {
            s = DatagramSocket()
            // 0xB8 is DSCP 46 shifted left 2 bits (46 × 4 = 184). Failure is ignored.
            try { s.trafficClass = 0xB8 } catch (_: Throwable) {}
            // Connecting fixes the destination, so packets need no address.
            s.connect(InetAddress.getByName(host), port)
            socket = s
            true
        } catch (_: Throwable) {
            s?.close()
            false
        }
    }

    @Synchronized
    fun send(b64: String): Boolean {
        val s = socket ?: return false
        return try {
            // Malformed base64 throws and returns false; empty input sends nothing.
            val bytes = Base64.decode(b64, Base64.NO_WRAP)
            if (bytes.isEmpty()) return false
            s.send(DatagramPacket(bytes, bytes.size))
            true
        } catch (_: Throwable) {
            false
        }
    }

    @Synchronized
    fun close() = closeLocked()

    /**
     * The caller must hold the object's lock.
     */
    private fun closeLocked() {
        try { socket?.close() } catch (_: Throwable) {}
        socket = null
    }
}
