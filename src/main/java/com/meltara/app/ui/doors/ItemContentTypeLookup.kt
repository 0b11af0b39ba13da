/*
 * Builds a lambda that maps an index to its element's content type.
 */
package com.meltara.app.ui.doors

private fun ItemContentTypeLookup(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
) = { index: Int -> contentType(items[index]) }
