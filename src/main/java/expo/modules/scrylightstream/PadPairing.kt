package expo.modules.scrylightstream

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.InputDevice

/*
 * PadPairing.kt - device-side mechanism for the pad pairing panel.
 *
 * STATE OVER EVENTS: a BroadcastReceiver (registered once, lazily)
 * folds the Bluetooth actions into a per-device registry, and every
 * state() call folds in the input side (InputDevice gamepads matched
 * to the BT devices by name) and answers in one map.
 */
object PadPairing {
  private const val LOG = "ReactNativeJS"

  private const val EXTRA_REASON =
    "android.bluetooth.device.extra.REASON"

  // one observation set per BT device, by address. Tokens are stable
  // for the life of the entry.
  class Entry(val device: BluetoothDevice, val token: String) {
    var found = false         // saw an ACTION_FOUND this session
    var foundName: String? = null
    var foundClass = 0        // Bluetooth class bits from the scan
    var fail: String? = null  // last bond failure, folded to a group
    var failN = 0             // failures seen this session
    var acl: Boolean? = null  // link state, null = no intent seen yet
    var kept = false          // the user pressed bond or forget this session
  }

  private val byAddress = HashMap<String, Entry>()
  private val byToken = HashMap<String, Entry>()
  private var nextToken = 1
  private val lock = Any()

  private var receiver: BroadcastReceiver? = null
  private var receiverCtx: Context? = null
  private var searching = false
  private var bonding: String? = null // token mid-bond, if any

  private fun adapterOf(ctx: Context): BluetoothAdapter? = try {
    (ctx.getSystemService(Context.BLUETOOTH_SERVICE)
      as? BluetoothManager)?.adapter
  } catch (_: Throwable) {
    null
  }

  private fun granted(ctx: Context, perm: String): Boolean = try {
    ctx.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
  } catch (_: Throwable) {
    false
  }

  // permission needed to list devices
  fun canList(ctx: Context): Boolean =
    granted(
      ctx,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Manifest.permission.BLUETOOTH_CONNECT
      } else {
        Manifest.permission.BLUETOOTH
      }
    )

  fun canAdmin(ctx: Context): Boolean =
    granted(
      ctx,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Manifest.permission.BLUETOOTH_CONNECT
      } else {
        Manifest.permission.BLUETOOTH_ADMIN
      }
    )

  // discovery: API 31 needs BLUETOOTH_SCAN + CONNECT, API 29 needs
  // ADMIN + fine location, older needs ADMIN + any location grant
  fun canSearch(ctx: Context): Boolean = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
      granted(ctx, Manifest.permission.BLUETOOTH_SCAN) &&
        granted(ctx, Manifest.permission.BLUETOOTH_CONNECT)
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
      granted(ctx, Manifest.permission.BLUETOOTH_ADMIN) &&
        granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
    else ->
      granted(ctx, Manifest.permission.BLUETOOTH_ADMIN) &&
        (
          granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ||
            granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
          )
  }

  // location services state; null on API 31 and wherever it cannot be
  // read
  fun locationOn(ctx: Context): Boolean? = try {
    when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> null
      // On API 28 to 30 the LocationManager flag is used. Before 28, LOCATION_MODE is read from
      // secure settings.
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE)
          as? LocationManager
        lm?.isLocationEnabled
      }
      else ->
        Settings.Secure.getInt(
          ctx.contentResolver,
          Settings.Secure.LOCATION_MODE,
          Settings.Secure.LOCATION_MODE_OFF
        ) != Settings.Secure.LOCATION_MODE_OFF
    }
  } catch (_: Throwable) {
    null
  }

  private fun entryOf(d: BluetoothDevice): Entry =
    byAddress.getOrPut(d.address) {
      // Tokens run t1, t2, ... and are never reused. Entries are never removed, even by end(), so
      // an address keeps its token across panel sessions.
      Entry(d, "t" + nextToken++).also { byToken[it.token] = it }
    }

  // group EXTRA_REASON into a few words
  private fun failWord(reason: Int): String = when (reason) {
    // Any reason not listed here, including -1, becomes "other".
    1, 2, 3, 8 -> "refused"
    4, 6 -> "unreachable"
    5, 7 -> "later"
    9 -> "removed"
    else -> "other"
  }

  private fun typeWord(t: Int): String = when (t) {
    BluetoothDevice.DEVICE_TYPE_CLASSIC -> "classic"
    BluetoothDevice.DEVICE_TYPE_LE -> "le"
    BluetoothDevice.DEVICE_TYPE_DUAL -> "dual"
    else -> "unknown"
  }

  private fun bondWord(b: Int): String = when (b) {
    BluetoothDevice.BOND_BONDED -> "bonded"
    BluetoothDevice.BOND_BONDING -> "bonding"
    else -> "none"
  }

  // the typed getParcelableExtra is API 33+; the untyped one is
  // deprecated but works on every level
  @Suppress("DEPRECATION")
  private fun deviceOf(i: Intent): BluetoothDevice? = try {
    i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
      as BluetoothDevice?
  } catch (_: Throwable) {
    null
  }

  private fun ensureReceiver(ctx: Context) {
    if (receiver != null) return
    val r = object : BroadcastReceiver() {
      override fun onReceive(c: Context?, i: Intent?) {
        if (i == null) return
        try {
          // Anything thrown while folding a broadcast is dropped here, so it never escapes
          // onReceive.
          onBroadcast(c ?: ctx, i)
        } catch (_: Throwable) {
        }
      }
    }
    val filter = IntentFilter().apply {
      addAction(BluetoothDevice.ACTION_FOUND)
      addAction(BluetoothDevice.ACTION_NAME_CHANGED)
      addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
      addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
      addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
      addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
    }
    try {
      // From API 33 the exported flag is passed explicitly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ctx.registerReceiver(
          r,
          filter,
          Context.RECEIVER_EXPORTED
        )
      } else {
        @Suppress("UnspecifiedRegisterReceiverFlag")
        ctx.registerReceiver(r, filter)
      }
      // These are stored only after registerReceiver returned, so a failed registration is tried
      // again on the next call.
      receiver = r
      receiverCtx = ctx
    } catch (_: Throwable) {
    }
  }

  // fold one system broadcast into the registry, under the same lock
  // as the public calls
  @Suppress("DEPRECATION")
  private fun onBroadcast(ctx: Context, i: Intent): Unit = synchronized(lock) {
    when (i.action) {
      BluetoothDevice.ACTION_FOUND,
      BluetoothDevice.ACTION_NAME_CHANGED -> {
        val d = deviceOf(i) ?: return
        val e = entryOf(d)
        if (i.action == BluetoothDevice.ACTION_FOUND) {
          // The class is read and logged once per session. Repeated ACTION_FOUND during discovery
          // only re-mark found.
          if (!e.found) {
            e.foundClass = try {
              val bc = i.getParcelableExtra(
                BluetoothDevice.EXTRA_CLASS
              ) as BluetoothClass?
              bc?.deviceClass ?: 0
            } catch (_: Throwable) {
              0
            }
            Log.i(
              LOG,
              "[padpair] found " + e.token + " class=0x" +
                Integer.toHexString(e.foundClass)
            )
          }
          e.found = true
        }
        // Only a non-null name overwrites, so an intent without EXTRA_NAME keeps the last known
        // name.
        i.getStringExtra(BluetoothDevice.EXTRA_NAME)?.let {
          e.foundName = it
        }
      }
      BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
        val d = deviceOf(i) ?: return
        val e = entryOf(d)
        val state = i.getIntExtra(
          BluetoothDevice.EXTRA_BOND_STATE,
          BluetoothDevice.BOND_NONE
        )
        val prev = i.getIntExtra(
          BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
          BluetoothDevice.BOND_NONE
        )
        // -1 marks an absent reason. It leaves the log line without "reason=" and folds to
        // "other".
        val reason = i.getIntExtra(EXTRA_REASON, -1)
        // Only a bonding-to-none change counts as a failure. A bonded-to-none change, as after
        // forget, leaves fail and failN alone.
        if (
          state == BluetoothDevice.BOND_NONE &&
          prev == BluetoothDevice.BOND_BONDING
        ) {
          e.fail = failWord(reason)
          e.failN += 1
        }
        // This must run before resumeSearch below, or the early return on a non-null bonding would
        // keep discovery stopped after the bond ends.
        if (
          state != BluetoothDevice.BOND_BONDING && bonding == e.token
        ) {
          bonding = null
          // resume discovery when a pair attempt ends either way
        }
        Log.i(
          LOG,
          "[padpair] bond " + e.token + " " + bondWord(prev) +
            "->" + bondWord(state) +
            (if (reason >= 0) " reason=" + reason else "")
        )
        if (state != BluetoothDevice.BOND_BONDING && searching) {
          resumeSearch(ctx)
        }
      }
      BluetoothDevice.ACTION_ACL_CONNECTED,
      BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
        val d = deviceOf(i) ?: return
        val e = entryOf(d)
        // acl stays null until either link intent arrives for this device.
        e.acl = i.action == BluetoothDevice.ACTION_ACL_CONNECTED
        Log.i(
          LOG,
          "[padpair] link " + e.token + " " +
            (if (e.acl == true) "up" else "down")
        )
      }
      BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
        // discovery stops on its own; keep it running while the panel
        // wants it
        resumeSearch(ctx)
      }
    }
  }

  // caller holds the lock
  private fun resumeSearch(ctx: Context) {
    // No discovery while a bond is in progress. This is why the bond-state handler clears bonding
    // before it calls here.
    if (!searching || bonding != null) return
    val a = adapterOf(ctx) ?: return
    try {
      if (canSearch(ctx) && !a.isDiscovering) a.startDiscovery()
    } catch (_: Throwable) {
    }
  }

  // connected state the way it is visible from here. isConnected is
  // hidden API; reflection, null when it won't answer
  private fun linkedNow(d: BluetoothDevice): Boolean? = try {
    val m = d.javaClass.getMethod("isConnected")
    val r = m.invoke(d)
    // A non-Boolean result is treated as unknown, not as disconnected.
    if (r is Boolean) r else null
  } catch (_: Throwable) {
    null
  }

  // does this BT device present an input pad? Two signals: its name
  // matches a gamepad InputDevice the OS is holding right now, or the
  // link is up and the OS is holding a gamepad.
  private fun isInput(
    name: String?,
    linked: Boolean?,
    padNames: Set<String>
  ): Boolean {
    val n = name?.trim()?.lowercase()
    if (n != null && n.isNotEmpty() && padNames.isNotEmpty()) {
      for (p in padNames) {
        // The empty-name check matters because contains("") is true for every string. Without it
        // an unnamed pad would match every device.
        if (p.length > 0 &&
          (p == n || p.contains(n) || n.contains(p))
        ) {
          return true
        }
      }
    }
    // Fallback when no name matches: a bonded device whose link reports up counts as input
    // whenever any gamepad is present. Null (unknown) never qualifies.
    return linked == true && padNames.isNotEmpty()
  }

  // gamepad InputDevices right now, as (device id, device, lowercase
  // name)
  private fun inputPads(): List<Triple<Int, InputDevice, String>> = try {
    InputDevice.getDeviceIds().toList()
      .mapNotNull { id ->
        val d = InputDevice.getDevice(id)
        if (!ScrylightGamepadView.isGamepad(d)) return@mapNotNull null
        Triple(id, d!!, d.name.orEmpty().trim().lowercase())
      }
  } catch (_: Throwable) {
    emptyList()
  }

  fun state(ctx: Context): Map<String, Any?> {
   return synchronized(lock) {
    val a = adapterOf(ctx)
    // No adapter gives "none". If isEnabled throws, the radio counts as off.
    val bt = when {
      a == null -> "none"
      try {
        a.isEnabled
      } catch (_: Throwable) {
        false
      } -> "on"
      else -> "off"
    }
    val list = canList(ctx)
    // The receiver is registered only when devices may be listed. Without that permission the
    // device extras could not be read anyway.
    if (a != null && list) ensureReceiver(ctx)
    // pick up bonds that predate this receiver
    if (a != null && list && bt == "on") {
      try {
        // Without this, bonds made before registration would have no entry and never be listed.
        a.bondedDevices?.forEach { entryOf(it) }
      } catch (_: Throwable) {
      }
    }
    val pads = inputPads()
    val padNames = pads.map { it.third }.toSet()
    val devices = if (!list) {
      emptyList()
    } else {
      // Sort by the number after the "t", not by the string: as strings "t10" sorts before "t2",
      // numerically t2 comes before t10. Rows keep the order in which devices were first seen.
      byToken.values.sortedBy { it.token.drop(1).toIntOrNull() ?: 0 }
        .mapNotNull { e ->
          val d = e.device
          val b = try {
            d.bondState
          } catch (_: Throwable) {
            BluetoothDevice.BOND_NONE
          }
          // don't enumerate the world: only things that bonded, were
          // seen this session, or were explicitly kept
          if (b == BluetoothDevice.BOND_NONE && !e.found && !e.kept) {
            return@mapNotNull null
          }
          val name = try {
            d.name
          } catch (_: Throwable) {
            null
          } ?: e.foundName
          val cls = try {
            d.bluetoothClass?.deviceClass ?: 0
          } catch (_: Throwable) {
            0
          }
          // The scan's class is used when the device itself reports 0.
          val clsEff = if (cls != 0) cls else e.foundClass
          mapOf(
            "token" to e.token,
            "name" to name,
            "cls" to clsEff,
            "type" to typeWord(
              try {
                d.type
              } catch (_: Throwable) {
                BluetoothDevice.DEVICE_TYPE_UNKNOWN
              }
            ),
            "bond" to bondWord(b),
            "found" to e.found,
            "input" to isInput(
              name,
              if (b == BluetoothDevice.BOND_BONDED) {
                linkedNow(d)
              } else {
                null
              },
              padNames
            ),
            "fail" to e.fail,
            "failN" to e.failN,
            "acl" to e.acl
          )
        }
    }
    mapOf(
      "bt" to bt,
      "sdk" to Build.VERSION.SDK_INT,
      "canList" to list,
      "canAdmin" to canAdmin(ctx),
      "canSearch" to canSearch(ctx),
      "locationOn" to locationOn(ctx),
      "searching" to (
        searching && a != null &&
          try {
            a.isDiscovering
          } catch (_: Throwable) {
            false
          }
      ),
      "devices" to devices,
      "pads" to pads.map {
        mapOf(
          "pad" to it.first,
          "vendor" to it.second.vendorId,
          "product" to it.second.productId
        )
      }
    )
   }
  }

  // answers ok, refused, off, no-permission, location-off or
  // unsupported
  fun search(ctx: Context, on: Boolean): String = synchronized(lock) {
    val a = adapterOf(ctx) ?: return@synchronized "unsupported"
    if (!on) {
      val was = searching
      // This is cleared before cancelDiscovery, so the ACTION_DISCOVERY_FINISHED that the cancel
      // produces finds searching false and does not restart discovery.
      searching = false
      try {
        if (canSearch(ctx) && a.isDiscovering) a.cancelDiscovery()
      } catch (_: Throwable) {
      }
      if (was) Log.i(LOG, "[padpair] search off")
      return@synchronized "ok"
    }
    val enabled = try {
      a.isEnabled
    } catch (_: Throwable) {
      false
    }
    if (!enabled) return@synchronized "off"
    if (!canSearch(ctx)) {
      return@synchronized "no-permission"
    }
    // Only an explicit false blocks. A null from API 31+ or an unreadable setting lets the search
    // proceed.
    if (locationOn(ctx) == false) return@synchronized "location-off"
    ensureReceiver(ctx)
    // searching is set even when a bond is in progress, so the end of the bond restarts discovery.
    searching = true
    // a bond in progress holds the radio; discovery resumes when it ends
    if (bonding != null) return@synchronized "ok"
    val started = try {
      // If discovery is already running, that counts as started, and startDiscovery is not called
      // again.
      a.isDiscovering || a.startDiscovery()
    } catch (_: Throwable) {
      false
    }
    Log.i(
      LOG,
      "[padpair] search on sdk=" + Build.VERSION.SDK_INT +
        " started=" + started
    )
    if (started) "ok" else "refused"
  }

  fun forget(ctx: Context, token: String): String = synchronized(lock) {
    val e = byToken[token] ?: return@synchronized "gone"
    if (!canAdmin(ctx)) return@synchronized "no-permission"
    val d = e.device
    e.kept = true // show it while it flips to none, or the row
                  // blinks out under the user's thumb
    if (
      try { d.bondState } catch (_: Throwable) { BluetoothDevice.BOND_NONE }
      == BluetoothDevice.BOND_NONE
    ) {
      return@synchronized "ok"
    }
    val ok = try {
      val m = d.javaClass.getMethod("removeBond")
      (m.invoke(d) as? Boolean) ?: false
    } catch (t: Throwable) {
      // log the cause; a bare "refused" says nothing
      Log.i(
        LOG,
        "[padpair] forget " + token + " threw " + t.javaClass.simpleName
      )
      false
    }
    Log.i(LOG, "[padpair] forget " + token + " -> " + if (ok) "ok" else "refused")
    // failN is kept, so the count of failures this session survives a successful forget.
    if (ok) {
      // the bond is gone; so are the things that belonged to it
      e.fail = null
      e.acl = null
    }
    if (ok) "ok" else "refused"
  }

  fun bond(ctx: Context, token: String): String = synchronized(lock) {
    val e = byToken[token] ?: return@synchronized "gone"
    if (!canAdmin(ctx)) return@synchronized "no-permission"
    val d = e.device
    e.kept = true
    val bs = try {
      d.bondState
    } catch (_: Throwable) {
      BluetoothDevice.BOND_NONE
    }
    // An ongoing bond answers busy, and an existing bond answers ok, both without calling
    // createBond.
    if (bs == BluetoothDevice.BOND_BONDING) return@synchronized "busy"
    if (bs == BluetoothDevice.BOND_BONDED) return@synchronized "ok"
    val a = adapterOf(ctx)
    try {
      // Discovery is cancelled before createBond, but searching stays true, so the panel's search
      // comes back through resumeSearch once the bond settles.
      if (a != null && canSearch(ctx) && a.isDiscovering) {
        a.cancelDiscovery()
      }
    } catch (_: Throwable) {
    }
    // this only reports whether the attempt started; the bond state
    // itself arrives by broadcast
    val started = try {
      d.createBond()
    } catch (_: Throwable) {
      false
    }
    // bonding is set only when createBond reported a start. The bond-state broadcast is what
    // clears it again.
    if (started) bonding = token
    Log.i(
      LOG,
      "[padpair] pair " + token + " -> " +
        (if (started) "started" else "refused") +
        " type=" + typeWord(
          try {
            d.type
          } catch (_: Throwable) {
            BluetoothDevice.DEVICE_TYPE_UNKNOWN
          }
        )
    )
    // A refused start sends no broadcast, so discovery is restarted here, not by the bond-state
    // handler.
    if (!started && searching) resumeSearch(ctx)
    if (started) "ok" else "refused"
  }

  fun end(ctx: Context) = synchronized(lock) {
    // search() takes the same lock again. JVM monitors are reentrant, so this does not deadlock.
    search(ctx, false)
    try {
      receiver?.let { (receiverCtx ?: ctx).unregisterReceiver(it) }
    } catch (_: Throwable) {
    }
    receiver = null
    receiverCtx = null
    bonding = null
    // drop the session's observations; a re-open starts fresh
    byToken.values.forEach { e ->
      e.found = false
      e.fail = null
      e.failN = 0
      e.acl = null
      e.kept = false
    }
  }
}
