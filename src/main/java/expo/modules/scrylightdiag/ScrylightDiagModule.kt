package expo.modules.scrylightdiag

// NetworkCapabilities.NET_CAPABILITY_PARTIAL_CONNECTIVITY, spelled out
private const val NET_CAPABILITY_PARTIAL_CONNECTIVITY = 24
