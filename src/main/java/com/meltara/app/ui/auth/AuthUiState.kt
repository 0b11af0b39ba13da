package com.meltara.app.ui.auth

import com.meltara.app.data.api.HistoryEvent
import com.meltara.app.data.api.UserDto
import com.meltara.app.data.api.UserPreferences

/**
 * historyPage 0 means no page is loaded yet, so the first "next page" asks for page 1.
 */
data class AuthUiState(
    val screen: AuthScreen,
    val loading: Boolean = false,
    val message: String? = null,
    val user: UserDto? = null,
    val email: String? = null,
    val resetToken: String? = null,
    val history: List<HistoryEvent> = emptyList(),
    val historyPage: Int = 0,
    val historyLastPage: Int = 1,
    val preferences: UserPreferences? = null,
)
