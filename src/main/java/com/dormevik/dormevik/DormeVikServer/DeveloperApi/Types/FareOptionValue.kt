/*
 * Option id and name; two values are equal when both match.
 */
package com.dormevik.dormevik.DormeVikServer.DeveloperApi.Types

data class FareOptionValue(val id: String, val name: String)
