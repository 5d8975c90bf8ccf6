package com.dormevik.dormevik.ValidationTracking

/** A ticket event for the server; serialNumber and groupId name the validator, when one took part. */
data class Event(
    val type: TicketEventType,
    val passId: String,
    val notes: String,
    val serialNumber: String,
    val groupId: String
)
