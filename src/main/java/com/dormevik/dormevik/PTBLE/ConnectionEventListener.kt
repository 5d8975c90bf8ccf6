package com.dormevik.dormevik.PTBLE

/** The events ConnectionManager reports; each is null until a caller assigns it. */
class ConnectionEventListener {
    var onFailedToStartBleScan: ((String) -> Unit)? = null
    var onFailedToConnectDueToAgencyIDMismatch: (() -> Unit)? = null
    var onValidationOutcome: ((Boolean) -> Unit)? = null
    var onDisconnect: ((Int?) -> Unit)? = null
}
