/*
 * Ignores its argument and always returns null, for any item.
 */
package com.meltara.app.ui.doors

private fun NullContentType(item: Any?) = null
