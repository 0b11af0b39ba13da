package com.meltara.app.ui.doors

/**
 * Turns a per-item key function into a per-index one. Each call reads items[index], so index must
 * be in range.
 */
private fun ItemKeyLookup(
    key: kotlin.Function1<kotlin.Any?, kotlin.Any?>,
    items: kotlin.collections.List<kotlin.Any?>,
) = { index: kotlin.Int -> key(items[index]) }
