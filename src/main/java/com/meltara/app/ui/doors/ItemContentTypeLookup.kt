package com.meltara.app.ui.doors

/**
 * Same adapter for content types: maps an index to contentType(items[index]). Out-of-range indexes
 * throw.
 */
private fun ItemContentTypeLookup(
    contentType: kotlin.Function1<kotlin.Any?, kotlin.Any?>,
    items: kotlin.collections.List<kotlin.Any?>,
) = { index: kotlin.Int -> contentType(items[index]) }
