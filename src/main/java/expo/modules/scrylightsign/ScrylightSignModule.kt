/*
 * Exposes two synchronous functions to JavaScript: one signs Base64 data with an Ed25519 key built
 * from a Base64 seed, and the other reports RequestClientInstaller's per-host limit and client
 * count. The private key for the most recent seed string is cached, so repeated signing with the
 * same seed skips building the key again.
 */
package expo.modules.scrylightsign

import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.MessageDigest
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPrivateKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec

class ScrylightSignModule : Module() {
  private val spec: EdDSANamedCurveSpec = EdDSANamedCurveTable.getByName("Ed25519")
  /**
   * Only one seed and key pair is held, and signing with a different seed string replaces it.
   */
  private var cachedSeed: String? = null
  private var cachedKey: EdDSAPrivateKey? = null

  override fun definition() = ModuleDefinition {
    Name("ScrylightSign")

    // Detached Ed25519 signature; seed, data and signature are standard Base64 without line wraps.
    Function("signDetached") { seedB64: String, dataB64: String ->
      val data = Base64.decode(dataB64, Base64.NO_WRAP)
      val engine = EdDSAEngine(MessageDigest.getInstance(spec.hashAlgorithm)).apply {
        initSign(keyFor(seedB64))
        update(data)
      }
      Base64.encodeToString(engine.sign(), Base64.NO_WRAP)
    }

    Function("requestClient") {
      mapOf("perHost" to RequestClientInstaller.PER_HOST, "made" to RequestClientInstaller.made)
    }
  }

  private fun keyFor(seedB64: String): EdDSAPrivateKey {
    val cached = cachedKey
    if (cached != null && cachedSeed == seedB64) return cached
    val seed = Base64.decode(seedB64, Base64.NO_WRAP)
    // A seed that decodes to any other length throws before the cache is written, so the
    // previously cached key is kept.
    require(seed.size == 32) { "seed must be 32 bytes" }
    val key = EdDSAPrivateKey(EdDSAPrivateKeySpec(seed, spec))
    cachedSeed = seedB64
    cachedKey = key
    return key
  }
}
