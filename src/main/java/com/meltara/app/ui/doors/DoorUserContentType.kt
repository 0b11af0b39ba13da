/*
 * Adapts a per-item contentType function to index-based lookup over the items list.
 */
package com.meltara.app.ui.doors

private class DoorUserContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
