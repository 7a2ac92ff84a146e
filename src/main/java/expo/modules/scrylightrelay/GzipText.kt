package expo.modules.scrylightrelay

import java.io.IOException
import java.util.zip.GZIPInputStream

/** Inflates a tunnelled gzip body into its UTF-8 text. */
object GzipText {
  /**
   * The inflated body decoded as UTF-8, or null where the bytes are not valid gzip (bad header,
   * corrupt or cut-off data, wrong CRC or length).
   */
  fun text(body: ByteArray): String? = try {
    GZIPInputStream(body.inputStream()).use { String(it.readBytes(), Charsets.UTF_8) }
  } catch (_: IOException) {
    // ZipException and EOFException are both IOExceptions.
    null
  }
}
