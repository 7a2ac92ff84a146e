/*
 * Exposes an Expo module of diagnostic functions that JavaScript can call. On create, it wraps the
 * process-wide uncaught-exception handler so that a JSON record of the root cause is written to a
 * file; takeNativeCrash later reads that file once and deletes it. On create it also registers
 * memory-trim callbacks and starts a thermal watcher, and both are torn down on destroy. Trim
 * counts and focus-change counts live in module fields and are read back by memoryPressure,
 * memoryLight and focusGeneration. The other functions are one-shot reads of network, memory,
 * device and OS exit-history data, and they return null, -1 or an empty list instead of throwing.
 */
package expo.modules.scrylightdiag

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Debug
import android.os.Process
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * 診断専用のモジュール。ネイティブ側の未捕捉例外をファイルに残して次回起動時に JS から読めるようにし、
 * 終了理由・メモリ・ネットワーク・熱状態などの端末情報を返す。
 */
class ScrylightDiagModule : Module() {

  // onTrimMemory のレベル別回数。ComponentCallbacks2 登録は MODULE_CREATE で行う。
  private val trims = HashMap<Int, Int>()
  /**
   * Stays -1, and lastTrimAt stays 0, until the first trim callback arrives, so JS can tell "no
   * trim yet" apart from a real level.
   */
  private var lastTrimLevel = -1
  private var lastTrimAt: Long = 0
  /**
   * Non-null only while the callbacks are registered; registerTrim uses it to avoid registering
   * twice, and OnDestroy uses it to unregister.
   */
  private var callbacks: ComponentCallbacks2? = null

  /**
   * Counts one trim at this level, records it as the latest with wall-clock milliseconds, and
   * forwards it as an onTrimMemory event; a failed send is swallowed so the OS callback never
   * throws.
   */
  private fun noteTrim(level: Int) {
    // The first trim seen at a level starts at 1, because a missing entry counts as 0.
    trims[level] = (trims[level] ?: 0) + 1
    lastTrimLevel = level
    lastTrimAt = System.currentTimeMillis()
    try {
      sendEvent("onTrimMemory", mapOf("level" to level))
    } catch (_: Throwable) {
    }
  }

  // 熱状態の監視と、グローバルフォーカス変化の計数。
  private var thermal: ThermalWatch? = null
  /**
   * Volatile because the UI-thread focus listener increments it while focusGeneration reads it
   * from the JS call thread.
   */
  @Volatile private var focusChanges = 0
  private var focusWatch: ViewTreeObserver.OnGlobalFocusChangeListener? = null
  /**
   * The decor view that holds the listener; it is compared by identity, so a new Activity window
   * causes the listener to be attached again.
   */
  private var watchedRoot: View? = null

  /**
   * Posts to the UI thread because the view tree must be touched there, and returns at once; the
   * focus fields are otherwise only changed on the UI thread. Does nothing when there is no
   * current Activity.
   */
  private fun ensureFocusWatch() {
    val activity = appContext.activityProvider?.currentActivity ?: return
    activity.runOnUiThread {
      try {
        val root = activity.window?.decorView ?: return@runOnUiThread
        // Already watching this exact root, so the existing listener is kept and no second one is
        // added to inflate the count.
        if (focusWatch != null && watchedRoot === root) return@runOnUiThread
        // A different root means the old listener is removed first, so at most one listener is
        // live at a time.
        detachFocusWatchOnUi()
        val l = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ -> focusChanges++ }
        root.viewTreeObserver.addOnGlobalFocusChangeListener(l)
        focusWatch = l
        watchedRoot = root
      } catch (_: Throwable) {
        // Both fields are cleared on failure so the next call starts over.
        focusWatch = null
        watchedRoot = null
      }
    }
  }

  // UI スレッドから呼ぶ版（自分では post しない）。
  private fun detachFocusWatchOnUi() {
    // With no listener attached there is nothing to remove, and the fields are left as they are.
    val l = focusWatch ?: return
    try {
      // Removal is skipped on an observer that is no longer alive, and the fields are cleared
      // either way.
      watchedRoot?.viewTreeObserver?.let { if (it.isAlive) it.removeOnGlobalFocusChangeListener(l) }
    } catch (_: Throwable) {}
    focusWatch = null
    watchedRoot = null
  }

  // MODULE_DESTROY 向け: Activity があれば UI スレッドへ移して外す。
  private fun detachFocusWatch() {
    val activity = appContext.activityProvider?.currentActivity
    // Without an Activity there is no UI thread to post to, so the detach runs inline on the
    // calling thread.
    if (activity != null) activity.runOnUiThread { detachFocusWatchOnUi() } else detachFocusWatchOnUi()
  }

  /**
   * Application context, or null before a React context exists; every caller treats null as
   * "unavailable".
   */
  private fun ctx(): Context? = appContext.reactContext?.applicationContext

  override fun definition() = ModuleDefinition {
    Name("ScrylightDiag")
    Events("onTrimMemory", "onThermal")

    // The crash handler is installed first, before the other setup steps; FrontMark.last is called
    // here and its result is discarded.
    OnCreate {
      installCrashHandler()
      ctx()?.let { FrontMark.last(it) }
      registerTrim()
      // 熱状態: 変化を onThermal で通知する
      ctx()?.let { c ->
        val tw = ThermalWatch(c) { status ->
          try { sendEvent("onThermal", mapOf("status" to status)) } catch (_: Throwable) {}
        }
        // thermal is assigned only after start(), so the thermal function returns null until this
        // point and when there is no context.
        tw.start()
        thermal = tw
      }
    }
    // Unregisters the trim callbacks, stops the thermal watcher and detaches the focus listener;
    // each step tolerates a missing context or an earlier failure.
    OnDestroy {
      val c = ctx(); val cb = callbacks
      if (c != null && cb != null) try { c.unregisterComponentCallbacks(cb) } catch (_: Throwable) {}
      callbacks = null
      thermal?.stop(); thermal = null
      detachFocusWatch()
    }
    // Foreground and background transitions are passed to FrontMark as true and false.
    OnActivityEntersForeground { ctx()?.let { FrontMark.note(it, true) } }
    OnActivityEntersBackground { ctx()?.let { FrontMark.note(it, false) } }

    // 前回起動のフォアグラウンド記録。
    Function("lastFront") { ctx()?.let { FrontMark.last(it) } }

    // OS が記録した終了理由＋メモリ（API 30+）。
    AsyncFunction("lastExits") { max: Int -> lastExits(max) }

    // プライベートIPv4（WiFi/Ethernet）。
    Function("lanIpv4") { lanIpv4() }
    // active network の到達性（validated/portal/partial/unvalidated/none、VPN や取得失敗は null）。
    Function("netReach") { netReach() }

    // lanIpv4 と同じアドレスを prefix 長付き（CIDR 記法）で返す。
    Function("lanIpv4Link") { lanIpv4Link() }

    // native UncaughtHandler が書き残した例外を1回だけ返す。
    AsyncFunction("takeNativeCrash") { takeNativeCrash() }

    // メモリ内訳（端末と自プロセス: PSS・Java・ネイティブ・Graphics・Code）。
    Function("memoryInfo") { memoryInfo() }

    // 軽い版: 総RAM/空きMB・low・Java+native ヒープ使用量・累積 trim 回数。
    Function("memoryLight") { memoryLight() }

    // 端末の不変値（総RAM・lowRam・メモリクラス・コア数・ビット幅）。
    Function("deviceFacts") { deviceFacts() }

    // プロセス負荷は ProcessLoad へ委譲。
    AsyncFunction("processLoad") { ProcessLoad.read() }

    // 熱状態の現在値（監視が無ければ null）。
    Function("thermal") { thermal?.read() }

    // グローバルフォーカス変化の累計回数。呼出し時に監視を（必要なら）登録し直す。
    Function("focusGeneration") {
      // Re-attaches if the Activity window has changed; the value returned is the count before any
      // posted attach has run.
      ensureFocusWatch()
      focusChanges
    }

    // プロセス開始からの経過 uptime（ms）。
    Function("processUptimeMs") {
      // Both values come from the uptime clock, so deep-sleep time is excluded; -1.0 signals
      // failure, and the result is a Double so JS gets a plain number.
      try {
        (SystemClock.uptimeMillis() - Process.getStartUptimeMillis()).toDouble()
      } catch (_: Throwable) { -1.0 }
    }

    // 画面スレッド監視の有効/無効。
    Function("screenWatch") { on: Boolean ->
      ScreenThreadWatch.setOn(on)
      // Always reports true, whatever the watcher does with the flag.
      true
    }

    // 画面スレッド監視の結果。
    Function("screenHeld") { maxAgeMs: Int -> ScreenThreadWatch.held(maxAgeMs.toLong()) }

    // 現 window に FLAG_KEEP_SCREEN_ON を付ける。
    Function("keepScreenOn") {
      // Returns false, and posts nothing, when there is no current Activity.
      val activity = appContext.currentActivity ?: return@Function false
      try {
        activity.runOnUiThread {
          activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // true only means the flag change was posted to the UI thread, not that it has already
        // been applied.
        true
      } catch (_: Throwable) { false }
    }

    // 現 window に FLAG_KEEP_SCREEN_ON が付いているか。Activity 無し/読取り失敗は null。
    Function("screenKeptOn") {
      // Reads the window flags directly on the calling thread; null separates "no Activity" from a
      // plain false.
      val activity = appContext.currentActivity ?: return@Function null
      try {
        (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
      } catch (_: Throwable) { null }
    }

    // trim レベル別回数、最終レベル、最終時刻。
    Function("memoryPressure") {
      // Keys become decimal strings so the map reaches JS as an object; for example, two trims at
      // one level map that level's string to 2.
      mapOf(
        "trims" to trims.mapKeys { it.key.toString() },
        "lastLevel" to lastTrimLevel,
        "lastAt" to lastTrimAt,
      )
    }
  }

  // サイトローカルな IPv4 のみ採る。
  private fun usable(a: InetAddress): String? {
    // Site-local covers the private 10/8, 172.16/12 and 192.168/16 ranges; IPv6 addresses and
    // public or link-local IPv4 addresses give null.
    if (a is Inet4Address && a.isSiteLocalAddress) return a.hostAddress
    return null
  }

  /**
   * If the active network exists but is neither Wi-Fi nor Ethernet, it returns null without trying
   * the fallback. The interface scan runs only when there is no manager or active network, when no
   * link address is site-local, or when this block throws.
   */
  private fun lanIpv4(): String? {
    // 本命: active network の link address（インターフェース名ヒューリスティックに依らない）
    try {
      val c = ctx()
      val cm = c?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      val net = cm?.activeNetwork
      if (cm != null && net != null) {
        val caps = cm.getNetworkCapabilities(net)
        // active が wifi/ethernet でなければ採らない
        if (caps == null || (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        ) return null
        // The first site-local IPv4 address, in link-property order, wins.
        for (la in cm.getLinkProperties(net)?.linkAddresses ?: emptyList()) {
          usable(la.address)?.let { return it }
        }
      }
    } catch (_: Throwable) {}
    // フォールバック: eth 優先でインターフェースを列挙
    try {
      // The stable sort puts eth* interfaces first, so [wlan0, eth0] is scanned as eth0 then
      // wlan0, and Ethernet wins when both are up.
      NetworkInterface.getNetworkInterfaces()?.toList()
        ?.sortedBy { if (it.name.startsWith("eth")) 0 else 1 }?.forEach { ni ->
          if (!(ni.name.startsWith("eth") || ni.name.startsWith("wlan"))) return@forEach
          if (!ni.isUp || ni.isLoopback || ni.isVirtual) return@forEach
          // This return leaves lanIpv4 itself, not just the lambda, because forEach is inline.
          for (a in ni.inetAddresses.toList()) usable(a)?.let { return it }
        }
    } catch (_: Throwable) {}
    return null
  }

  // 返値の意味:
  // - "validated"  : NET_CAPABILITY_VALIDATED
  // - "portal"     : captive portal 待ち (NET_CAPABILITY_CAPTIVE_PORTAL)
  // - "partial"    : 部分的な接続 (NET_CAPABILITY_PARTIAL_CONNECTIVITY, API 29+)
  // - "unvalidated": 接続しているが validation されていない
  // - "none"       : active network なし
  // - null         : 取得失敗 (ConnectivityManager 無/capabilities 無/VPN/例外)
  private fun netReach(): String? {
    // Checks run in priority order: VPN gives null, then portal, then partial, then validated, and
    // anything else is unvalidated. A network that is both captive and validated is therefore
    // reported as portal.
    return try {
      val c = ctx()
      val cm = c?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return null
      // No active network is a definite answer, unlike the null cases.
      val net = cm.activeNetwork ?: return "none"
      val caps = cm.getNetworkCapabilities(net) ?: return null
      // VPN は判断できないので除外。
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return null
      if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) return "portal"
      // The partial-connectivity capability exists only from API 29, so older devices go straight
      // to the validated check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_PARTIAL_CONNECTIVITY)) return "partial"
      if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return "validated"
      "unvalidated"
    } catch (_: Throwable) {
      null
    }
  }

  // active network の IPv4 を prefix 長付きの CIDR 記法で返す。
  private fun lanIpv4Link(): String? {
    try {
      val c = ctx()
      val cm = c?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      val net = cm?.activeNetwork
      if (cm != null && net != null) {
        val caps = cm.getNetworkCapabilities(net)
        // active が wifi/ethernet でなければ採らない
        if (caps == null || (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        ) return null
        for (la in cm.getLinkProperties(net)?.linkAddresses ?: emptyList()) {
          usable(la.address)?.let { return "$it/${la.prefixLength}" }
        }
      }
    } catch (_: Throwable) {}
    // フォールバック: lanIpv4 と同じヒューリスティック (eth/wlan のみ、サイトローカル IPv4)
    try {
      NetworkInterface.getNetworkInterfaces()?.toList()
        ?.sortedBy { if (it.name.startsWith("eth")) 0 else 1 }?.forEach { ni ->
          if (!(ni.name.startsWith("eth") || ni.name.startsWith("wlan"))) return@forEach
          if (!ni.isUp || ni.isLoopback || ni.isVirtual) return@forEach
          // Reads interfaceAddresses rather than inetAddresses because only they carry a prefix
          // length.
          for (ia in ni.interfaceAddresses) {
            // networkPrefixLength is a Short, so it is converted to show a plain number.
            usable(ia.address)?.let { return "$it/${ia.networkPrefixLength.toInt()}" }
          }
        }
    } catch (_: Throwable) {}
    return null
  }

  /**
   * A fixed file shared by CrashHandler (which writes it) and takeNativeCrash (which reads and
   * deletes it); null when there is no context.
   */
  private fun crashFile(): File? = ctx()?.let { File(it.filesDir, "scrylight-native-crash.json") }

  // 既存の defaultUncaughtExceptionHandler を包む。
  // 例外原因を cause 鎖で最大8段まで遡る。
  private fun installCrashHandler() {
    // Without a context no crash file can be located, so no handler is installed.
    val f = crashFile() ?: return
    val prev = Thread.getDefaultUncaughtExceptionHandler()
    // If the current default is already a CrashHandler, a repeated module creation does not stack
    // a second wrapper.
    if (prev is CrashHandler) return
    Thread.setDefaultUncaughtExceptionHandler(CrashHandler(f, prev))
  }

  /**
   * Writes the record synchronously on the failing thread, then always hands the exception to the
   * previous handler, so the existing crash behavior still runs afterwards.
   */
  private class CrashHandler(
    private val file: File,
    private val prev: Thread.UncaughtExceptionHandler?,
  ) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
      try {
        var root = e
        var depth = 0
        // Follows at most 8 cause links, which also bounds cyclic chains. For example, a
        // RuntimeException wrapping an IOException wrapping an EOFException reports EOFException
        // as type and RuntimeException as outerType.
        while (root.cause != null && depth < 8) {
          root = root.cause!!
          depth++
        }
        val o = JSONObject()
        o.put("at", System.currentTimeMillis())
        o.put("thread", t.name)
        o.put("type", root.javaClass.name)
        if (root !== e) o.put("outerType", e.javaClass.name)
        // The message is capped at 300 characters and the frames at the root cause's top 30, which
        // keeps the file small.
        o.put("message", (root.message ?: "").take(300))
        val frames = JSONArray()
        root.stackTrace.take(30).forEach {
          frames.put("${it.className}.${it.methodName}:${it.lineNumber}")
        }
        o.put("frames", frames)
        // Overwrites any earlier unread record, so only the latest crash is kept.
        file.writeText(o.toString())
      } catch (_: Throwable) {
      }
      // Sits outside the try so delegation happens even when writing failed.
      prev?.uncaughtException(t, e)
    }
  }

  // 1回だけ返して消す（次の起動で重複報告しない）。
  private fun takeNativeCrash(): String? {
    // Returns null when there is no context, no file, or a read error.
    val f = crashFile() ?: return null
    return try {
      if (!f.exists()) return null
      val s = f.readText()
      // If delete fails (it returns false rather than throwing), the same content is returned
      // again on the next call.
      f.delete()
      s
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Codes outside this table map to "unknown"; lastExits also returns the raw reasonCode, so the
   * value is never lost.
   */
  private fun reasonName(code: Int): String = when (code) {
    ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package-state-change"
    ApplicationExitInfo.REASON_EXIT_SELF -> "exit-self"
    ApplicationExitInfo.REASON_SIGNALED -> "signaled"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "low-memory"
    ApplicationExitInfo.REASON_CRASH -> "crash"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash-native"
    ApplicationExitInfo.REASON_ANR -> "anr"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization-failure"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission-change"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive-resource-usage"
    ApplicationExitInfo.REASON_USER_REQUESTED -> "user-requested"
    ApplicationExitInfo.REASON_USER_STOPPED -> "user-stopped"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency-died"
    ApplicationExitInfo.REASON_OTHER -> "other"
    ApplicationExitInfo.REASON_FREEZER -> "freezer"
    ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package-updated"
    else -> "unknown"
  }

  // 自パッケージのプロセスの終了履歴（最大 16 件）。コンテキスト無し/API 30 未満/取得失敗は空。
  private fun lastExits(max: Int): List<Map<String, Any?>> {
    // Returns an empty list when there is no context, on API below 30, or when there is no
    // ActivityManager.
    val c = ctx() ?: return emptyList()
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
    val am = c.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return emptyList()
    val list = try {
      // max is clamped to 1..16, so 0 becomes 1 and 50 becomes 16; pid 0 asks for records from
      // every process of this package.
      am.getHistoricalProcessExitReasons(c.packageName, 0, max.coerceIn(1, 16))
    } catch (_: Throwable) {
      return emptyList()
    }
    // Keeps records named after the package, or with no process name; records from other named
    // processes of the package are dropped. pss and rss are in KB, so integer division gives whole
    // MB.
    return list
      .filter { it.processName == null || it.processName == c.packageName }
      .map { e ->
        mapOf(
          "at" to e.timestamp, // ms epoch
          "reason" to reasonName(e.reason),
          "reasonCode" to e.reason,
          "status" to e.status,
          "importance" to e.importance,
          "pssMb" to e.pss / 1024, // その時点
          "rssMb" to e.rss / 1024,
          "description" to (e.description ?: "").take(300),
          // trace 要約。crash-native/anr のみ非null
          "trace" to traceSummary(e),
        )
      }
  }

  // crash-native（API 31+）と ANR のトレース stream を最大 512KB 読み、要約を返す。
  // 読めない・要約できないときは null。
  private fun traceSummary(i: ApplicationExitInfo): String? {
    // Returns null below API 30 and for any reason other than a native crash or an ANR.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
    if (i.reason != ApplicationExitInfo.REASON_CRASH_NATIVE && i.reason != ApplicationExitInfo.REASON_ANR) return null
    // Native-crash traces are read only from API 31, while ANR traces are read from API 30.
    if (i.reason == ApplicationExitInfo.REASON_CRASH_NATIVE && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
    val stream = (try { i.traceInputStream } catch (_: Throwable) { null }) ?: return null
    val tr: ByteArray = try {
      stream.use { s ->
        val b = java.io.ByteArrayOutputStream()
        val buf = ByteArray(16384)
        var n: Int
        // The loop stops once 524288 bytes are buffered, and minOf trims the last chunk to hit the
        // cap exactly; for example, with 520000 buffered, a 16384-byte read writes only 4288
        // bytes.
        while (b.size() < 524288) {
          n = s.read(buf)
          if (n < 0) break
          b.write(buf, 0, minOf(n, 524288 - b.size())) // 512KB hard cap
        }
        b.toByteArray()
      }
    } catch (_: Throwable) {
      return null
    }
    return try {
      // A summarizing failure gives null for this field instead of losing the whole exit record.
      summarizeTrace(tr, i.reason == ApplicationExitInfo.REASON_ANR)
    } catch (_: Throwable) {
      null
    }
  }

  // ANR の trace から main スレッドの状態・待ちロック・先頭の Java フレーム（最大8）・
  // アプリのネイティブフレーム（最大3）を抜き出す。見るのは main 以降の 64K 文字まで。
  private fun mainThreadFrames(tr: ByteArray): List<String> {
    val text = String(tr, Charsets.ISO_8859_1)         // 1 バイト 1 文字で損失なし
    // Finds a line that starts with "main" in quotes, where +1 skips the preceding newline; with
    // no such header the result is an empty list.
    val off = if (text.startsWith("\"main\"")) 0
              else text.indexOf("\n\"main\"").let { if (it < 0) return emptyList() else it + 1 }
    // Only the 65536 characters from the header onward are scanned.
    val seg = text.substring(off, minOf(text.length, off + 65536))
    val lines = seg.lineSequence().iterator()
    if (!lines.hasNext()) return emptyList()

    var lock: String? = null
    val nativeFrames = ArrayList<String>()
    val javaFrames = ArrayList<String>()
    val out = ArrayList<String>()
    // The header's last space-separated token is the thread state; for example, a header ending in
    // Blocked gives "main Blocked".
    out.add("main " + lines.next().trim().substringAfterLast(' ')) // ヘッダ末尾の状態
    while (lines.hasNext()) {
      val t = lines.next().trim()
      if (t.isEmpty()) break                           // mainセクション末尾（次スレッドへ）
      when {
        t.startsWith("at ") -> {
          // Only the first 8 "at" lines, the top of the Java stack, are kept.
          if (javaFrames.size < 8) javaFrames.add(t)
        }
        t.startsWith("- waiting to lock") || t.startsWith("- waiting on") -> {
          // Only the first wait line is kept. For example, "- waiting to lock <0x0abc> (a
          // java.lang.Object)" becomes "waiting to lock (a java.lang.Object)".
          if (lock == null) lock = t.removePrefix("- ")
                                     .replace(Regex("<0x[0-9a-fA-F]+>\\s*"), "") // アドレスを除去
        }
        t.startsWith("native: #") -> {
          if (nativeFrames.size < 3) {
            // Lines that appNativeFrame rejects do not use up any of the 3 native slots.
            appNativeFrame(t)?.let { nativeFrames.add(it) }
          }
        }
      }
    }
    // The output order is always state, lock, Java frames, then native frames, whatever their
    // order in the trace.
    lock?.let { out.add(it) }
    out.addAll(javaFrames)
    out.addAll(nativeFrames)
    return out
  }

  // `native: #0 pc … /data/app/…/libfoo.so (sym+200)` 形式の行から、/data/app/ 配下の
  // ライブラリのフレームだけを `libfoo.so sym+200` の形で返す。BuildId と offset だけの表記は落とす。
  private fun appNativeFrame(line: String): String? {
    // Group 1 is the first token after the pc value, which is the mapping path; group 2 is the
    // rest of the line. A line that does not match gives null.
    val m = Regex("""native: #\d+ pc [0-9a-fA-F]+\s+(\S+)(.*)$""").find(line) ?: return null
    val path = m.groupValues[1]
    if (!path.contains("/data/app/")) return null
    // Cuts after the last slash and then after the last '!', so "/data/app/x/base.apk!libfoo.so"
    // gives libfoo.so.
    val lib = path.substringAfterLast('/').substringAfterLast('!')
    var reason = m.groupValues[2]
    // Removes a trailing BuildId group and then the outer parentheses; for example, " (sym+200)
    // (BuildId: …)" becomes "sym+200".
    reason = reason.replace(Regex("""\s*\(BuildId:[^)]*\)\s*$"""), "")
                   .trim().removePrefix("(").removeSuffix(")")
    // An empty remainder, or one that is only an offset, leaves just the library name.
    return if (reason.isEmpty() || reason.startsWith("offset ")) lib
           else "$lib $reason"
  }

  // バイト列から 4 文字以上の可読 ASCII 列を抜き出し、ANR の main スレッド・死因らしき行・
  // .so 名・関連シンボルを重複なしで " | " 区切り、最大 700 文字程度に要約する。
  private fun summarizeTrace(tr: ByteArray, anr: Boolean = false): String? {
    // Splits the bytes on every non-printable byte; for example, the bytes "ab", NUL, "abort",
    // newline give only "abort", because "ab" is shorter than 4 characters.
    val s = ArrayList<String>()
    val cur = StringBuilder()
    for (b in tr) {
      val c = b.toInt() and 0xff
      if (c in 0x20..0x7e) { cur.append(c.toChar()); continue }
      if (cur.length >= 4) s.add(cur.toString())
      cur.setLength(0)
    }
    // Flushes the final run, which has no terminating byte to trigger the add above.
    if (cur.length >= 4) s.add(cur.toString())

    val out = LinkedHashSet<String>()
    val sb = StringBuilder()
    // Trims each piece and cuts it to 120 characters, then skips it if it is a duplicate or would
    // push the total past 700 counting the 3-character separator. A skipped piece is still marked
    // as seen, and later shorter pieces can still fit.
    fun add(seg: String) {
      val t = seg.trim().take(120)
      if (t.isEmpty()) return
      if (!out.add(t) || sb.length + t.length + 3 > 700) return
      if (sb.isNotEmpty()) sb.append(" | ")
      sb.append(t)
    }
    // ANR: main スレッドのフレームを先頭に。
    if (anr) {
      // The ANR main-thread lines go first, so they claim the 700-character budget before the
      // other matches.
      mainThreadFrames(tr).forEach(::add)
    }
    // 死因らしき行
    for (seg in s) {
      // Lowercases with the ROOT locale so the matching does not depend on the device language.
      val l = seg.lowercase(Locale.ROOT)
      if ("abort" in l || "check failed" in l || "fatal" in l ||
          "jni detected" in l || "fortify" in l || "assert" in l ||
          l.startsWith("sig")) add(seg)
    }
    // A .so string counts as a library only while libs is below 12; after that it can still count
    // as a symbol if it matches. Both counters rise even when add drops a duplicate.
    var libs = 0; var syms = 0
    for (seg in s) {
      when {
        // ライブラリ名（最大12）と関連シンボル（最大10）
        seg.endsWith(".so") && libs < 12 -> { add(seg.substringAfterLast('/')); libs++ }
        syms < 10 && (seg.startsWith("mpv_") || seg.startsWith("av") || seg.contains("hermes") ||
          seg.contains("facebook::") || seg.contains("mediacodec") ||
          seg.contains("Surface") || seg.contains("expo") || seg.contains("scrylight")) -> {
          add(seg); syms++
        }
      }
    }
    // null when nothing matched, which traceSummary passes through unchanged.
    return if (sb.isEmpty()) null else sb.toString()
  }

  private fun memoryInfo(): Map<String, Any?> {
    // Failed queries leave the fresh info objects at their zero defaults, so those fields then
    // read 0 or false rather than null.
    val c = ctx()
    val am = c?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val mi = ActivityManager.MemoryInfo().also {
      try { am?.getMemoryInfo(it) } catch (_: Throwable) {}
    }
    val dbg = Debug.MemoryInfo().also {
      try { Debug.getMemoryInfo(it) } catch (_: Throwable) {}
    }
    val rt = Runtime.getRuntime()
    // The Runtime and native heap values are in bytes, so they are divided by 1 MiB here.
    val mb = 1024L * 1024L
    return mapOf(
      "totalMb" to mi.totalMem / mb,
      "availMb" to mi.availMem / mb,
      "low" to mi.lowMemory,
      "thresholdMb" to mi.threshold / mb,
      "pssMb" to dbg.totalPss / 1024,           // KB→MB
      "javaMb" to (rt.totalMemory() - rt.freeMemory()) / mb,
      "nativeMb" to Debug.getNativeHeapAllocatedSize() / mb,
      "graphicsMb" to memStatMb(dbg, "summary.graphics"),
      "codeMb" to memStatMb(dbg, "summary.code"),
    )
  }

  // memoryInfo の軽量版: 空き/総 RAM と low（取得できなければ -1/null）、
  // Java ヒープ＋ネイティブヒープの使用量、累積 trim 回数。
  private fun memoryLight(): Map<String, Any?> {
    // Unlike memoryInfo, it tracks whether getMemoryInfo succeeded, so a failure shows up as -1 or
    // null instead of 0.
    val c = ctx()
    val am = c?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val mi = ActivityManager.MemoryInfo()
    val miOk = am != null && try { am.getMemoryInfo(mi); true } catch (_: Throwable) { false }
    val rt = Runtime.getRuntime()
    // usedMb adds the Java and native bytes before dividing, so 1.5 MiB plus 1.5 MiB gives 3, not
    // 1 + 1.
    val mb = 1048576L
    return mapOf(
      "availMb" to if (miOk) mi.availMem / mb else -1L,
      "totalMb" to if (miOk) mi.totalMem / mb else -1L,
      "low" to if (miOk) mi.lowMemory else null,
      "usedMb" to ((rt.totalMemory() - rt.freeMemory()) + Debug.getNativeHeapAllocatedSize()) / mb,
      "trims" to try { trims.values.sum() } catch (_: Throwable) { -1 },
    )
  }

  // 端末の不変値。取得できない項目は null。
  private fun deviceFacts(): Map<String, Any?> {
    // If the memory query fails, totalMb becomes 0, while the other failed fields become null.
    val c = ctx()
    val am = c?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    val mi = ActivityManager.MemoryInfo()
    try { am?.getMemoryInfo(mi) } catch (_: Throwable) {}
    val lowRam = try { am?.isLowRamDevice } catch (_: Throwable) { null }
    val memClassMb = try { am?.memoryClass } catch (_: Throwable) { null }
    val largeMemClassMb = try { am?.largeMemoryClass } catch (_: Throwable) { null }
    // The number of processors available to the runtime right now.
    val cores = Runtime.getRuntime().availableProcessors()
    // プロセスのポインタ幅（32/64）。
    val bits = try { if (Process.is64Bit()) 64 else 32 } catch (_: Throwable) { null }
    return mapOf(
      "totalMb" to mi.totalMem / 1048576,
      "lowRam" to lowRam,
      "memClassMb" to memClassMb,
      "largeMemClassMb" to largeMemClassMb,
      "cores" to cores,
      "bits" to bits,
    )
  }

  /**
   * getMemoryStat values are in KB strings; a missing or non-numeric value becomes -1024, which
   * divides to -1, the same value an exception gives.
   */
  private fun memStatMb(dbg: Debug.MemoryInfo, key: String): Int {
    return try {
      val s = dbg.getMemoryStat(key)
      val n = s?.toIntOrNull() ?: -1024
      n / 1024
    } catch (_: Throwable) { -1 }
  }

  // トリム通知（onLowMemory は TRIM_MEMORY_COMPLETE 扱い）を数える。
  private fun registerTrim() {
    // Needs a context, and does nothing while callbacks is set. callbacks is assigned before
    // registering and cleared if registration throws, so OnDestroy only unregisters what was
    // actually registered.
    val c = ctx() ?: return
    if (callbacks != null) return
    val cb = object : ComponentCallbacks2 {
      override fun onTrimMemory(level: Int) = noteTrim(level)
      override fun onLowMemory() = noteTrim(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
      // Configuration changes are ignored; only the memory callbacks are counted.
      override fun onConfigurationChanged(newConfig: Configuration) { }
    }
    callbacks = cb
    try { c.registerComponentCallbacks(cb) } catch (_: Throwable) { callbacks = null }
  }
}
