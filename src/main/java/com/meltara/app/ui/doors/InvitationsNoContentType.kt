/*
 * Returns null for any invitation, so all invitations share one content type.
 */
package com.meltara.app.ui.doors

private object InvitationsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
