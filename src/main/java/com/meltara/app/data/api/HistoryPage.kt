/*
 * One page of history events, with its paging position in meta.
 */
package com.meltara.app.data.api

data class HistoryPage(val data: List<HistoryEvent>, val meta: PageMeta)
