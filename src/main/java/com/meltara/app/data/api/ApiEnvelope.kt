/*
 * Generic wrapper for responses whose payload sits under a top-level data field.
 */
package com.meltara.app.data.api

data class ApiEnvelope<T>(val data: T)
