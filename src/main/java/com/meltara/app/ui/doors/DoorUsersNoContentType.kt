/*
 * Content-type function that returns null for any door user.
 */
package com.meltara.app.ui.doors

private object DoorUsersNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
