/*
 * Paging position read from the current_page and last_page JSON keys.
 */
package com.meltara.app.data.api

import com.google.gson.annotations.SerializedName

data class PageMeta(@SerializedName("current_page") val currentPage: Int, @SerializedName("last_page") val lastPage: Int)
