package com.meltara.app.ui.auth

/**
 * The screens AuthApp switches on; Home is the door list.
 */
enum class AuthScreen { Welcome, Login, Register, VerifyEmail, ForgotPassword, ResetPassword, Home, Profile, History, Preferences }
