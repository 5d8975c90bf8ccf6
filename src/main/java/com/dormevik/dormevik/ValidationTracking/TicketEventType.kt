/*
 * Outcomes of a validation attempt that the validation screen logs: success over BLE or NFC, a
 * validator of another agency, or another failure.
 */
package com.dormevik.dormevik.ValidationTracking

enum class TicketEventType {
    VALIDATED_BLE,
    VALIDATED_NFC,
    WRONG_AGENCY,
    VALIDATION_FAILED
}
