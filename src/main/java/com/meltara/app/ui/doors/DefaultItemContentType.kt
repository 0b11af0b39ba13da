package com.meltara.app.ui.doors

// Default content type for list items: every item reports the same (null) type.
internal object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Takes no account of the item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
