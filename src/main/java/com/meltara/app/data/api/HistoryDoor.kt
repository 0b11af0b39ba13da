/*
 * Minimal door with id, name and a parking that may be null.
 */
package com.meltara.app.data.api

data class HistoryDoor(val id: Long, val name: String, val parking: ParkingSummaryDto?)
