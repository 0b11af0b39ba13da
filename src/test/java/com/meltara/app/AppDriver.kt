package com.meltara.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meltara.stubs.Backend
import com.meltara.stubs.Phone

/** Drives MainActivity as a user would, against the backend stand-in. */
class AppDriver(val compose: ComposeTestRule) {
    val backend: Backend = Phone.prepare().let { Backend.fresh() }
    lateinit var scenario: ActivityScenario<MainActivity>

    fun launch(link: String? = null): AppDriver {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        link?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        scenario = ActivityScenario.launch(intent)
        return this
    }

    fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    fun click(text: String) = waitFor(text).scrolled().performClick().let { this }

    fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).scrolled().performTextReplacement(value).let { this }

    /** Brings a node of a scrolling page into view; nodes outside one are left as they are. */
    private fun SemanticsNodeInteraction.scrolled() = also { runCatching { performScrollTo() } }

    fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Scrolls the screen's list to a row that may not be composed, or loaded, yet. */
    fun scrollTo(text: String): SemanticsNodeInteraction {
        compose.waitUntil(20_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }
        return waitFor(text)
    }

    fun signIn(email: String, password: String, name: String): AppDriver {
        click("Iniciar sesión").type("Correo", email).type("Contraseña", password).click("Entrar")
        waitFor("Hola, $name")
        return this
    }
}
