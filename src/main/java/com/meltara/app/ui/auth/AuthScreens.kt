/*
 * Runs the sign-in and account flow as Compose screens. AuthApp reads the AuthViewModel state and
 * draws one screen chosen by state.screen, handing it the current state plus lambdas that either
 * navigate or call a view-model action. Each form keeps its typed text in its own remembered local
 * state and passes the values on only when its main button is pressed. Button enablement applies
 * simple checks before any call is made: non-blank fields, an 8-character minimum and a matching
 * confirmation. Form screens share AuthForm, which wraps BrandPage with a back button, system back
 * handling and the state's message shown under the fields.
 */
package com.meltara.app.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meltara.app.R
import com.meltara.app.data.events.PushRegistration
import com.meltara.app.ui.doors.DoorsScreen
import com.meltara.app.ui.doors.DoorsViewModel
import com.meltara.app.ui.theme.blue
import com.meltara.app.ui.theme.navy
import com.meltara.app.ui.theme.slate

/**
 * Root of the flow. deviceName is used only by the login call, and doorsViewModel only once the
 * screen is Home.
 */
@Composable fun AuthApp(viewModel: AuthViewModel, doorsViewModel: DoorsViewModel, deviceName: String) {
    val state = viewModel.state
    val context = LocalContext.current
    // Re-binds push notifications whenever the signed-in user or their preferences change.
    LaunchedEffect(state.value.user?.id, state.value.preferences) {
        // When no user is signed in, the let body is skipped and nothing is bound. If preferences
        // are not loaded yet, accessNotification is passed as null.
        state.value.user?.let { PushRegistration.bind(context, it.id, state.value.preferences?.accessNotification) }
    }
    // The dialog flag is plain remembered state rather than view-model state, so it is lost if
    // this composable leaves composition.
    var showLogoutDialog by remember { mutableStateOf(false) }
    // The dialog is drawn only while Profile is the current screen, so a pending flag never shows
    // it over any other screen.
    if (showLogoutDialog && state.value.screen == AuthScreen.Profile) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            title = { Text("Cerrar sesión") },
            text = { Text("Se cerrará tu sesión en todos los móviles iniciados con esta cuenta.") },
            confirmButton = { TextButton(onClick = { showLogoutDialog = false; viewModel.logoutAll() }, enabled = !state.value.loading) { Text("Salir en todos") } },
            dismissButton = { TextButton(onClick = { showLogoutDialog = false }) { Text("Cancelar") } },
        )
    }
    // Navigation is driven only by state.screen. Each back target is fixed here, for example
    // ForgotPassword returns to Login and History returns to Profile.
    when (state.value.screen) {
        AuthScreen.Welcome -> WelcomeScreen({ viewModel.navigate(AuthScreen.Login) }, { viewModel.navigate(AuthScreen.Register) })
        // The login form supplies only email and password, and deviceName is added here as the
        // third argument.
        AuthScreen.Login -> LoginScreen(state.value, { viewModel.navigate(AuthScreen.Welcome) }, { viewModel.navigate(AuthScreen.ForgotPassword) }) { e, p -> viewModel.login(e, p, deviceName) }
        AuthScreen.Register -> RegisterScreen(state.value, { viewModel.navigate(AuthScreen.Welcome) }, viewModel::register)
        AuthScreen.ForgotPassword -> ForgotPasswordScreen(state.value, { viewModel.navigate(AuthScreen.Login) }, viewModel::forgotPassword)
        AuthScreen.ResetPassword -> ResetPasswordScreen(state.value, { viewModel.navigate(AuthScreen.Login) }, viewModel::resetPassword)
        AuthScreen.VerifyEmail -> VerifyEmailScreen(state.value, { viewModel.navigate(AuthScreen.Login) }, viewModel::resendVerification)
        // Back from Profile goes to Home. The logout button only sets the dialog flag, so the
        // logout-all call waits for confirmation.
        AuthScreen.Profile -> ProfileScreen(state.value, { viewModel.navigate(AuthScreen.Home) }, viewModel::updateProfile, viewModel::changePassword, { viewModel.navigate(AuthScreen.History) }, { viewModel.navigate(AuthScreen.Preferences) }, { showLogoutDialog = true })
        AuthScreen.History -> HistoryScreen(state.value, { viewModel.navigate(AuthScreen.Profile) }, viewModel::loadHistory)
        AuthScreen.Preferences -> PreferencesScreen(state.value, { viewModel.navigate(AuthScreen.Profile) }, viewModel::loadPreferences, viewModel::savePreferences)
        // DoorsScreen gets viewModel::logout, which is a different action from the logoutAll call
        // in the dialog. Its trailing lambda opens Profile.
        AuthScreen.Home -> DoorsScreen(state.value.user, doorsViewModel, viewModel::logout) { viewModel.navigate(AuthScreen.Profile) }
    }
}

/**
 * Built on BrandPage directly rather than AuthForm, so this screen has no back button and
 * registers no BackHandler.
 */
@Composable private fun WelcomeScreen(onLogin: () -> Unit, onRegister: () -> Unit) = BrandPage {
    BrandLogo(); Spacer(Modifier.height(32.dp))
    Text("Tu puerta.\nTu móvil. Así de fácil.", color = Color.White, fontSize = 38.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 42.sp)
    Spacer(Modifier.height(18.dp))
    Text("Reúne tus accesos autorizados y abre directamente por Bluetooth.", color = slate, fontSize = 17.sp, textAlign = TextAlign.Center, lineHeight = 25.sp)
    Spacer(Modifier.height(40.dp))
    PrimaryButton("Iniciar sesión", onLogin)
    TextButton(onRegister) { Text("Crear nueva cuenta", color = blue) }
}

@Composable private fun LoginScreen(state: AuthUiState, onBack: () -> Unit, onForgotPassword: () -> Unit, onLogin: (String, String) -> Unit) {
    // remember has no keys here, so the fields start empty each time the screen enters
    // composition, and typed text is dropped when the user leaves.
    var email by remember { mutableStateOf("") }; var password by remember { mutableStateOf("") }
    AuthForm("Bienvenido de nuevo", "Accede a tus puertas autorizadas.", state, onBack) {
        Field(email, { email = it }, "Correo", KeyboardType.Email)
        Field(password, { password = it }, "Contraseña", password = true)
        // Login is enabled only when both fields have non-blank text and no request is loading.
        // Other format checks are left to the view model.
        PrimaryButton("Entrar", { onLogin(email, password) }, enabled = !state.loading && email.isNotBlank() && password.isNotBlank())
        TextButton(onForgotPassword) { Text("Olvidé mi contraseña", color = blue) }
    }
}

@Composable private fun RegisterScreen(
    state: AuthUiState, onBack: () -> Unit,
    onRegister: (String, String, String, String, String) -> Unit,
) {
    var name by remember { mutableStateOf("") }; var lastname by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }; var confirm by remember { mutableStateOf("") }
    AuthForm("Crea tu cuenta", "Te enviaremos un correo para verificarla.", state, onBack) {
        Field(name, { name = it }, "Nombre"); Field(lastname, { lastname = it }, "Apellidos")
        Field(email, { email = it }, "Correo", KeyboardType.Email)
        Field(password, { password = it }, "Contraseña", password = true)
        Field(confirm, { confirm = it }, "Repite la contraseña", password = true)
        // Worked case: password "abcdefgh" (8 chars) with the same confirm enables the button,
        // while "abcdefg" (7 chars) or a confirm that differs leaves it disabled. The confirm
        // value is still passed to onRegister along with the password.
        val enabled = listOf(name, lastname, email, password, confirm).all { it.isNotBlank() } &&
            password.length >= 8 && password == confirm
        PrimaryButton("Crear cuenta", { onRegister(name, lastname, email, password, confirm) }, enabled = !state.loading && enabled)
    }
}

/**
 * onVerified only navigates to Login and does not check the verification itself. Like Welcome,
 * this screen has no BackHandler.
 */
@Composable private fun VerifyEmailScreen(state: AuthUiState, onVerified: () -> Unit, onResend: () -> Unit) = BrandPage {
    BrandLogo(); Spacer(Modifier.height(28.dp))
    Text("Revisa tu correo", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(14.dp))
    // orEmpty leaves the second line blank when state.email is null.
    Text("Hemos enviado el enlace de verificación a\n${state.email.orEmpty()}", color = slate, textAlign = TextAlign.Center, lineHeight = 24.sp)
    // Here the message is shown in green, while AuthForm screens show the same field through
    // ErrorText in red.
    state.message?.let { Spacer(Modifier.height(12.dp)); Text(it, color = Color(0xFF86EFAC)) }
    Spacer(Modifier.height(36.dp))
    PrimaryButton("Ya lo he verificado", onVerified)
    // Only resending is blocked while loading; the verified button stays enabled.
    TextButton(onClick = onResend, enabled = !state.loading) { Text("Reenviar correo", color = blue) }
}

@Composable private fun ForgotPasswordScreen(state: AuthUiState, onBack: () -> Unit, onSend: (String) -> Unit) {
    var email by remember { mutableStateOf("") }
    AuthForm("Recupera tu cuenta", "Te enviaremos un enlace para elegir una contraseña nueva.", state, onBack) {
        Field(email, { email = it }, "Correo", KeyboardType.Email)
        PrimaryButton("Enviar enlace", { onSend(email) }, enabled = !state.loading && email.isNotBlank())
    }
}

@Composable private fun ResetPasswordScreen(state: AuthUiState, onBack: () -> Unit, onReset: (String, String) -> Unit) {
    var password by remember { mutableStateOf("") }; var confirm by remember { mutableStateOf("") }
    AuthForm("Nueva contraseña", "Debe tener al menos 8 caracteres.", state, onBack) {
        Field(password, { password = it }, "Nueva contraseña", password = true)
        Field(confirm, { confirm = it }, "Repite la contraseña", password = true)
        // No separate blank check is needed, because a password of 8 or more characters cannot be
        // empty.
        PrimaryButton("Guardar contraseña", { onReset(password, confirm) }, enabled = !state.loading && password.length >= 8 && password == confirm)
    }
}

@Composable private fun ProfileScreen(
    state: AuthUiState, onBack: () -> Unit, onUpdate: (String, String) -> Unit,
    onChange: (String, String, String) -> Unit, onHistory: () -> Unit, onPreferences: () -> Unit,
    onLogout: () -> Unit,
) {
    val user = state.user
    // Because remember is keyed on user, the name fields are reseeded whenever a different user
    // value arrives, for example after a profile update, and that replaces any unsaved edits. The
    // three password fields have no key and keep their text.
    var name by remember(user) { mutableStateOf(user?.name.orEmpty()) }
    var lastname by remember(user) { mutableStateOf(user?.lastname.orEmpty()) }
    var current by remember { mutableStateOf("") }; var newPass by remember { mutableStateOf("") }; var confirm by remember { mutableStateOf("") }
    AuthForm("Mi cuenta", state.user?.email.orEmpty(), state, onBack) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            TextButton(onHistory) { Text("Historial", color = blue) }
            TextButton(onPreferences) { Text("Preferencias", color = blue) }
        }
        // Only raises the confirmation dialog in AuthApp. It is disabled while a request is
        // loading.
        TextButton(onLogout, enabled = !state.loading) { Text("🚪 Cerrar sesión en todos los móviles", color = Color(0xFFFF7496)) }
        Text("DATOS PERSONALES", color = blue, fontSize = 11.sp, letterSpacing = 2.sp, modifier = Modifier.align(Alignment.Start))
        Spacer(Modifier.height(12.dp))
        Field(name, { name = it }, "Nombre"); Field(lastname, { lastname = it }, "Apellidos")
        PrimaryButton("Guardar perfil", { onUpdate(name, lastname) }, enabled = !state.loading && name.isNotBlank() && lastname.isNotBlank())
        Spacer(Modifier.height(28.dp))
        Text("CAMBIAR CONTRASEÑA", color = blue, fontSize = 11.sp, letterSpacing = 2.sp, modifier = Modifier.align(Alignment.Start))
        Spacer(Modifier.height(12.dp))
        Field(current, { current = it }, "Contraseña actual", password = true)
        Field(newPass, { newPass = it }, "Nueva contraseña", password = true)
        Field(confirm, { confirm = it }, "Repite la contraseña", password = true)
        // Uses the same rule as the reset form: the current password must be non-blank, and the
        // new one must have at least 8 chars and equal its confirmation.
        PrimaryButton("Cambiar contraseña", { onChange(current, newPass, confirm) }, enabled = !state.loading && current.isNotBlank() && newPass.length >= 8 && newPass == confirm)
    }
}

@Composable private fun AuthForm(
    title: String, subtitle: String, state: AuthUiState, onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) = BrandPage {
    // Sends the system back gesture to the same onBack as the on-screen button, so back moves
    // within the flow and does not fall through to the next back handler.
    BackHandler(onBack = onBack)
    TextButton(onBack, Modifier.align(Alignment.Start)) { Text("‹ Atrás", color = blue) }
    BrandLogo(); Spacer(Modifier.height(24.dp))
    Text(title, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    Text(subtitle, color = slate, textAlign = TextAlign.Center)
    Spacer(Modifier.height(28.dp))
    content()
    // Any message, success or failure, is drawn after the form content in the error style.
    state.message?.let { Spacer(Modifier.height(12.dp)); ErrorText(it) }
}

/**
 * The background is applied before safeDrawingPadding, so navy also fills the area under the
 * system bars while the content is inset. imePadding and the 28dp padding come after
 * verticalScroll, so they pad the scrolled content and keep fields reachable above the keyboard.
 * Arrangement.Center places short content in the middle of the page.
 */
@Composable private fun BrandPage(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().background(navy).safeDrawingPadding().verticalScroll(rememberScrollState()).imePadding().padding(28.dp),
    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    content = content,
)

/**
 * Fixed 82dp brand image, with "Meltara" as its content description.
 */
@Composable private fun BrandLogo() = Image(painterResource(R.drawable.meltara_icon), "Meltara", Modifier.size(82.dp))

@Composable private fun ErrorText(message: String) = Text(message, color = Color(0xFFFCA5A5), fontSize = 14.sp, textAlign = TextAlign.Center)

/**
 * Every field fills the width with 12dp below it and stays on one line. With password set to true,
 * the text is masked, while type only changes the keyboard shown.
 */
@Composable private fun Field(
    value: String, onValue: (String) -> Unit, label: String,
    type: KeyboardType = KeyboardType.Text, password: Boolean = false,
) = OutlinedTextField(
    value, onValue, Modifier.fillMaxWidth().padding(bottom = 12.dp), label = { Text(label) },
    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    keyboardOptions = KeyboardOptions(keyboardType = type), singleLine = true,
    colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
        focusedBorderColor = blue, unfocusedBorderColor = Color(0xFF334155),
        focusedLabelColor = blue, unfocusedLabelColor = slate,
    ),
)

/**
 * Shared full-width 56dp pill button. When enabled is false, it ignores taps.
 */
@Composable private fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) = Button(
    onClick, Modifier.fillMaxWidth().height(56.dp), enabled = enabled,
    shape = RoundedCornerShape(28.dp), colors = ButtonDefaults.buttonColors(blue),
) { Text(text, fontWeight = FontWeight.SemiBold) }
