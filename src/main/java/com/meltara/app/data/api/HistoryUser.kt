/*
 * User attached to a history event: numeric id, name and lastname.
 */
package com.meltara.app.data.api

data class HistoryUser(val id: Long, val name: String, val lastname: String)
