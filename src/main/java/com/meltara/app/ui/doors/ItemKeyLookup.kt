/*
 * Builds a lambda that maps an index to its element's key.
 */
package com.meltara.app.ui.doors

private fun ItemKeyLookup(
    key: (Any?) -> Any?,
    items: List<Any?>,
) = { index: Int -> key(items[index]) }
