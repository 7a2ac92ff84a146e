package expo.modules.scrylightinstall

/**
 * Extra keys carry the module's package prefix so they cannot clash with platform extras.
 */
private const val EXTRA_TOKEN = "expo.modules.scrylightinstall.TOKEN"
private const val EXTRA_LEGACY_STATUS = "android.content.pm.extra.LEGACY_STATUS"
private const val STATUS_ACTION = "expo.modules.scrylightinstall.SELF_INSTALL_STATUS"
private const val STATUS_EVENT = "onStatus"
private const val STATUS_FAILURE_TIMEOUT = 8
private const val MESSAGE_MAX = 300

// Installer messages that mean the device ran out of storage.
private val NO_SPACE = Regex("ENOSPC|no space|not enough space|allocat|no room|insufficient storage", RegexOption.IGNORE_CASE)
