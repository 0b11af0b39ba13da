/*
 * Lists the five panels a door management screen can switch between.
 */
package com.meltara.app.ui.doors

enum class DoorPanel {
    Details,
    History,
    Users,
    Invitations,
    Editor
}
