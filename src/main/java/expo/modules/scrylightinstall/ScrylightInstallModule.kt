package expo.modules.scrylightinstall

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.storage.StorageManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Extra keys carry the module's package prefix so they cannot clash with platform extras.
 */
private const val EXTRA_TOKEN = "expo.modules.scrylightinstall.TOKEN"
private const val EXTRA_LEGACY_STATUS = "android.content.pm.extra.LEGACY_STATUS"
private const val STATUS_ACTION = "expo.modules.scrylightinstall.SELF_INSTALL_STATUS"
private const val STATUS_EVENT = "onStatus"
private const val MESSAGE_MAX = 300

// Installer messages that mean the device ran out of storage.
private val NO_SPACE = Regex("ENOSPC|no space|not enough space|allocat|no room|insufficient storage", RegexOption.IGNORE_CASE)

// Installs an update of this app's own package through a PackageInstaller
// session and reports the outcome to JS as "onStatus" events.
class ScrylightInstallModule : Module() {
  // The attempt whose receiver is currently registered, so it can be released
  // when a new attempt starts or the module is destroyed.
  @Volatile private var current: Attempt? = null

  // Session work and file reads run off the JS thread, one at a time.
  private val worker = Executors.newSingleThreadExecutor { r ->
    Thread(r, "ampchor-self-install")
  }

  override fun definition() = ModuleDefinition {
    Name("ScrylightInstall")

    Events(STATUS_EVENT)

    Function("info") { info() }

    // Storage facts for the volume the app lives on; an empty map when unknown.
    AsyncFunction("room") { promise: Promise ->
      worker.execute {
        val result = try {
          room()
        } catch (_: Throwable) {
          emptyMap<String, Any>()
        }
        promise.resolve(result)
      }
    }

    // Resolves "ok", or the word for the first check the file fails.
    AsyncFunction("verify") { fileUri: String, versionCode: Int, sha256: String, promise: Promise ->
      worker.execute {
        val why = try {
          problemWith(fileUri, versionCode, sha256)
        } catch (_: Throwable) {
          "unreadable"
        }
        promise.resolve(why ?: "ok")
      }
    }

    AsyncFunction("install") { fileUri: String, versionCode: Int, sha256: String?,
      silent: Boolean, mayAsk: Boolean, promise: Promise ->

      worker.execute {
        promise.resolve(install(fileUri, versionCode, sha256, silent, mayAsk))
      }
    }

    OnDestroy {
      current?.let { release(it) }
      current = null
      // shutdown does not cancel tasks already queued, so their promises still resolve.
      worker.shutdown()
    }
  }

  private class Raw(val status: Int, val legacy: Int, val message: String?)

  // One install attempt, and the receiver that gets its status broadcasts.
  private inner class Attempt(val sessionId: Int, val token: String, val mayAsk: Boolean) : BroadcastReceiver() {
    @Volatile var asked = false

    override fun onReceive(context: Context, intent: Intent) {
      // Each attempt gets a fresh random token, so broadcasts meant for an earlier or different
      // attempt are ignored here.
      if (intent.getStringExtra(EXTRA_TOKEN) != token) return

      val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
      val legacy = intent.getIntExtra(EXTRA_LEGACY_STATUS, 0)
      val detail = detailOf(message, legacy)

      // A missing status counts as STATUS_FAILURE, which whyOf reports as "failure".
      when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
        PackageInstaller.STATUS_PENDING_USER_ACTION -> confirm(context, this, intent)
        PackageInstaller.STATUS_SUCCESS -> finish(this, "installed", null)
        // An abort after the confirmation was shown is the user saying no.
        PackageInstaller.STATUS_FAILURE_ABORTED -> {
          // asked is set only after the confirmation activity has started, so an abort before that
          // is reported as "failed" with why "aborted".
          if (asked) finish(this, "declined", null, detail, Raw(status, legacy, message))
          else finish(this, "failed", "aborted", detail, Raw(status, legacy, message))
        }
        else -> finish(this, "failed", whyOf(status), detail, Raw(status, legacy, message))
      }
    }
  }

  // Install source and device state of this app.
  private fun info(): Map<String, Any?> {
    val api = Build.VERSION.SDK_INT
    // Without a context, only the API level is reported.
    val c = ctx() ?: return mapOf("api" to api)
    val pm = c.packageManager
    val pkg = c.packageName

    var installer: String? = null
    var owner: String? = null
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val source = pm.getInstallSourceInfo(pkg)
        installer = source.installingPackageName
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) owner = source.updateOwnerPackageName
      } else {
        @Suppress("DEPRECATION") installer = pm.getInstallerPackageName(pkg)
      }
    } catch (_: Throwable) {}

    val canRequest =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try { pm.canRequestPackageInstalls() } catch (_: Throwable) { null }
      } else {
        null
      }

    val screenOn = try {
      (c.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive
    } catch (_: Throwable) {
      null
    }

    return mapOf(
      "api" to api,
      "packageName" to pkg,
      "installer" to installer,
      "updateOwner" to owner,
      "canRequestInstalls" to canRequest,
      "screenOn" to screenOn,
    )
  }

  private class Inspected(val why: String?, val info: PackageInfo?)

  private fun ctx(): Context? = appContext.reactContext?.applicationContext

  // Only files inside the app's own cache directory are accepted.
  private fun fileOf(c: Context, fileUri: String): File? {
    val path = Uri.parse(fileUri).path ?: return null
    val f = File(path)
    // The separator is appended so that a sibling such as "cache2" does not pass the prefix check,
    // and the cache directory itself is not accepted as a file.
    val cacheDir = c.cacheDir.canonicalPath + File.separator
    if (!f.canonicalPath.startsWith(cacheDir)) return null
    return f
  }

  // Checks that the file is an archive of this package with the expected version
  // and, when a digest is given, the expected SHA-256. why is null when it passes.
  private fun inspect(fileUri: String, versionCode: Int, sha256: String?): Inspected {
    val c = ctx() ?: return Inspected("unavailable", null)
    val f = fileOf(c, fileUri) ?: return Inspected("path", null)
    if (!f.isFile) return Inspected("missing", null)
    val info = archiveInfo(c.packageManager, f.path) ?: return Inspected("unreadable", null)
    if (info.packageName != c.packageName) return Inspected("package", null)
    // The expected version is widened to Long so it can be compared with longVersionCode on API 28
    // and later.
    if (versionOf(info) != versionCode.toLong()) return Inspected("version", null)
    // The digest is computed only when one is given, and a null sha256 skips this check.
    if (sha256 != null && !sha256Of(f).equals(sha256, ignoreCase = true)) {
      return Inspected("hash", null)
    }
    return Inspected(null, info)
  }

  private fun problemWith(fileUri: String, versionCode: Int, sha256: String?): String? = inspect(fileUri, versionCode, sha256).why

  // Whether the app sits on internal storage and how many bytes that volume can
  // still allocate. Each field is left out or null when it cannot be read.
  private fun room(): Map<String, Any?> {
    val c = ctx() ?: return emptyMap()

    // storageUuid and getAllocatableBytes exist only from API 26, so older devices get an empty
    // map.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return emptyMap()
    val uuid = c.applicationInfo.storageUuid ?: return emptyMap()
    val internal = uuid == StorageManager.UUID_DEFAULT

    val storage = c.getSystemService(StorageManager::class.java)
      ?: return mapOf("internal" to internal)

    val allocatable = try {
      // The byte count is passed as a Double so JS receives it as a number.
      storage.getAllocatableBytes(uuid).toDouble()
    } catch (_: Throwable) {
      null
    }

    return mapOf(
      "internal" to internal,
      "allocatable" to allocatable,
    )
  }

  @Suppress("DEPRECATION")
  private fun archiveInfo(pm: PackageManager, path: String): PackageInfo? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      pm.getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(0))
    } else {
      pm.getPackageArchiveInfo(path, 0)
    }

  @Suppress("DEPRECATION")
  private fun versionOf(info: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info.longVersionCode
    } else {
      info.versionCode.toLong()
    }

  private fun sha256Of(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buf = ByteArray(64 * 1024)
      while (true) {
        val n = input.read(buf)
        if (n < 0) break
        md.update(buf, 0, n)
      }
    }
    val hex = StringBuilder(64)
    // Each byte becomes two lowercase hex digits, for example 0x0a becomes "0a", which gives 64
    // characters in all. The comparison in inspect ignores case.
    for (b in md.digest()) {
      hex.append(Character.forDigit((b.toInt() shr 4) and 0xf, 16))
      hex.append(Character.forDigit(b.toInt() and 0xf, 16))
    }
    return hex.toString()
  }

  // The result of an install that could not be handed to the platform.
  private fun refused(why: String, detail: String? = null, error: Throwable? = null): Map<String, Any?> {
    val out = mutableMapOf<String, Any?>("ok" to false, "why" to why)
    if (detail != null) out["detail"] = detail
    messageOf(error)?.let { out["message"] = it }
    return out
  }

  // The first non-blank message within six levels of the cause chain.
  private fun messageOf(error: Throwable?): String? {
    var t = error
    // When the chain is shorter than six links, t becomes null and the remaining rounds do
    // nothing.
    repeat(6) {
      val m = t?.message
      if (!m.isNullOrBlank()) return capped(m)
      t = t?.cause
    }
    return null
  }

  // An INSTALL_* constant from the status message if there is one, otherwise a
  // coarse word for the message or the legacy status.
  private fun detailOf(message: String?, legacy: Int): String? {
    val m = message ?: ""
    // For example, the message "INSTALL_FAILED_UPDATE_INCOMPATIBLE: ..." yields that constant. A
    // legacy value of 0 is treated as absent.
    return INSTALL_CONSTANT.find(m)?.value ?: when {
      m.contains("abandon", true) -> "abandoned"
      m.contains("reject", true) -> "rejected"
      legacy != 0 -> "legacy$legacy"
      else -> null
    }
  }

  // Wraps an IOException that was caused by a lack of storage.
  private class NoRoom(cause: Throwable) : Exception(cause)

  private fun install(fileUri: String, versionCode: Int, sha256: String?, silent: Boolean, mayAsk: Boolean): Map<String, Any?> {
    val c = ctx() ?: return refused("unavailable")

    val inspected = try {
      inspect(fileUri, versionCode, sha256)
    } catch (_: Throwable) {
      Inspected("unreadable", null)
    }
    inspected.why?.let { return refused(it) }

    /**
     * inspect has already accepted this path, so a null here is still reported as "path".
     */
    val file = try { fileOf(c, fileUri) } catch (_: Throwable) { null }
      ?: return refused("path")
    val installer = c.packageManager.packageInstaller

    /**
     * The old receiver is released before leftover sessions are abandoned below, so it cannot
     * report on them.
     */
    val previous = current
    if (previous != null) release(previous)
    current = null

    // Abandon any sessions this app left behind before opening a new one.
    try {
      for (info in installer.mySessions) {
        try { installer.abandonSession(info.sessionId) } catch (_: Throwable) {}
      }
    } catch (_: Throwable) {}

    // The step that was running when something failed, reported in the detail.
    var phase = "create"
    var sessionId = -1

    try {
      val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
      params.setAppPackageName(c.packageName)
      params.setSize(file.length())
      // The session uses the install location declared in the archive.
      inspected.info?.let { params.setInstallLocation(it.installLocation) }
      // setRequireUserAction exists only from API 31. The platform may still ask, and then the
      // status arrives as STATUS_PENDING_USER_ACTION and goes through confirm.
      if (silent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        params.setRequestUpdateOwnership(true)
      }

      try {
        sessionId = installer.createSession(params)
      } catch (e: IOException) {
        if (isNoSpace(e)) throw NoRoom(e)
        throw e
      }

      // The receiver is registered and made current before commit, so a status broadcast that
      // arrives quickly is not missed.
      val token = UUID.randomUUID().toString()
      val attempt = Attempt(sessionId, token, mayAsk)
      register(c, attempt)
      current = attempt

      phase = "open"
      file.inputStream().use { input ->
        installer.openSession(sessionId).use { session ->
          phase = "write"
          val output = try {
            session.openWrite("base.apk", 0, file.length())
          } catch (e: IOException) {
            if (isNoSpace(e)) throw NoRoom(e)
            throw e
          }
          output.use { out ->
            try {
              input.copyTo(out, 65536)
            } catch (e: IOException) {
              if (isNoSpace(e)) throw NoRoom(e)
              throw e
            }
            // The written bytes are flushed to disk before the session is committed.
            session.fsync(out)
          }
          phase = "commit"
          session.commit(statusSender(c, attempt))
        }
      }

      // The outcome arrives later as an "onStatus" event with this session id.
      return mapOf("ok" to true, "sessionId" to sessionId)
    } catch (e: Throwable) {
      // sessionId stays -1 until createSession succeeds, so only a session that was actually
      // created is abandoned.
      if (sessionId >= 0) {
        try { installer.abandonSession(sessionId) } catch (_: Throwable) {}
      }
      current?.let { release(it) }
      current = null

      // For example, running out of space while copying gives why "space" and detail
      // "write:IOException". NoRoom is unwrapped so that the detail and message describe the
      // underlying IOException.
      val (detail, why) = when (e) {
        is NoRoom -> "$phase:${nameOf(e.cause ?: e)}" to "space"
        else -> "$phase:${nameOf(e)}" to "session"
      }
      return refused(why, detail, if (e is NoRoom) e.cause ?: e else e)
    }
  }

  // Whether any of the first six links of the cause chain reports lack of space.
  private fun isNoSpace(e: Throwable): Boolean {
    var t: Throwable? = e
    repeat(6) {
      // The chain ends early when a link has no cause.
      val link = t ?: return false
      val m = link.message.orEmpty()
      if (NO_SPACE.containsMatchIn(m)) return true
      t = link.cause
    }
    return false
  }

  @SuppressLint("UnspecifiedRegisterReceiverFlag")
  private fun register(c: Context, attempt: Attempt) {
    val filter = IntentFilter(STATUS_ACTION)
    // From API 33 the receiver is registered as not exported, so only this app's own broadcasts
    // reach it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      c.registerReceiver(attempt, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      c.registerReceiver(attempt, filter)
    }
  }

  private fun statusSender(c: Context, attempt: Attempt): IntentSender {
    // setPackage limits the broadcast to this app, and the token ties it to one attempt.
    val intent = Intent(STATUS_ACTION).setPackage(c.packageName).putExtra(EXTRA_TOKEN, attempt.token)
    val flags =
      PendingIntent.FLAG_UPDATE_CURRENT or
        // From API 31 the PendingIntent must be mutable so the installer can add its status
        // extras. Using the session id as the request code gives each session its own
        // PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    return PendingIntent.getBroadcast(c, attempt.sessionId, intent, flags).intentSender
  }

  private fun release(attempt: Attempt) {
    try {
      ctx()?.unregisterReceiver(attempt)
    } catch (_: Throwable) {
      // Already released, or registered in a context that has since gone.
    }
  }

  private fun abandon(c: Context, sessionId: Int) {
    try {
      c.packageManager.packageInstaller.abandonSession(sessionId)
    } catch (_: Throwable) {}
  }

  private fun emit(sessionId: Int, status: String, why: String?, detail: String? = null, raw: Raw? = null) {
    // Never let a delivery failure escape into the receiver thread.
    try {
      val payload = mutableMapOf<String, Any?>("sessionId" to sessionId, "status" to status, "why" to why)
      if (detail != null) payload["detail"] = detail
      if (raw != null) {
        payload["statusCode"] = raw.status
        payload["legacy"] = raw.legacy
        capped(raw.message)?.let { payload["message"] = it }
      }
      sendEvent(STATUS_EVENT, payload)
    } catch (_: Throwable) {}
  }

  private fun finish(attempt: Attempt, status: String, why: String?, detail: String? = null, raw: Raw? = null) {
    emit(attempt.sessionId, status, why, detail, raw)
    // current is cleared only when it still refers to this attempt, so a newer attempt that has
    // already started is left registered.
    if (current === attempt) current = null
    release(attempt)
  }

  // Maps a PackageInstaller failure status to a stable word.
  private fun whyOf(status: Int): String = when (status) {
    PackageInstaller.STATUS_FAILURE_BLOCKED -> "blocked"
    PackageInstaller.STATUS_FAILURE_INVALID -> "invalid"
    PackageInstaller.STATUS_FAILURE_CONFLICT -> "conflict"
    PackageInstaller.STATUS_FAILURE_STORAGE -> "space"
    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "incompatible"
    PackageInstaller.STATUS_FAILURE_TIMEOUT -> "timeout"
    else -> "failure"
  }

  @Suppress("DEPRECATION")
  private fun confirmationOf(intent: Intent): Intent? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
    } else {
      intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
    }

  // Shows the system confirmation, or gives up on the session when asking is not
  // allowed or the confirmation cannot be shown.
  @SuppressLint("UnsafeIntentLaunch")
  private fun confirm(context: Context, attempt: Attempt, intent: Intent) {
    // When asking is not allowed, the session is abandoned rather than left waiting, and JS gets
    // "deferred".
    if (!attempt.mayAsk) {
      abandon(context, attempt.sessionId)
      finish(attempt, "deferred", null)
      return
    }
    val confirmation = confirmationOf(intent)
    if (confirmation == null) {
      abandon(context, attempt.sessionId)
      finish(attempt, "failed", "confirm")
      return
    }
    try {
      confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(confirmation)
      attempt.asked = true
      emit(attempt.sessionId, "asked", null)
    } catch (_: Throwable) {
      abandon(context, attempt.sessionId)
      finish(attempt, "failed", "confirm")
    }
  }

  private companion object {
    /**
     * This matches the prefix followed by 3 to 60 capitals or underscores.
     */
    val INSTALL_CONSTANT = Regex("INSTALL_[A-Z_]{3,60}")

    // Trimmed, null when empty, and at most 300 characters.
    fun capped(m: String?): String? = m?.trim()?.takeIf { it.isNotEmpty() }?.take(MESSAGE_MAX)

    /**
     * Anonymous classes have an empty simple name and are reported as "Throwable".
     */
    fun nameOf(t: Throwable): String = t.javaClass.simpleName.ifEmpty { "Throwable" }
  }
}
