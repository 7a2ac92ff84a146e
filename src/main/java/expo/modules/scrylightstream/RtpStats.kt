/*
 * Holds one immutable snapshot of stream counters and flags; as a data class, snapshots compare by
 * value and copy() can change single fields.
 */
package expo.modules.scrylightstream

data class RtpStats(
    val frames: Long,
    val freezes: Int,
    val maxGapMs: Long,
    val packets: Long,
    val lost: Long,
    val bytes: Long,
    val firstPacketMs: Long,
    val keyframes: Long,
    val fed: Long,
    val skipped: Long,
    val configured: Boolean,
    val bound: Boolean,
    val width: Int = 0,
    val height: Int = 0,
    val received: Long = 0,
    val dropped: Long = 0,
    val inPlace: Long = 0,
    val ackTs: Long = -1,
    val recoveries: Long = 0,
    val ackFrom: Long = -1,
)
