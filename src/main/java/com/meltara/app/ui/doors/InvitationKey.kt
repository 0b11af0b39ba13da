/*
 * Turns a list index into the key of the invitation there.
 */
package com.meltara.app.ui.doors

private class InvitationKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
