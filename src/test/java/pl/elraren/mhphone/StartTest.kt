/*
 * Checks that, with no stored settings, the app opens on registration.
 */
package pl.elraren.mhphone

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val regula = createEmptyComposeRule()

    @Test fun swiezaInstalacjaOtwieraRejestracje() {
        Pomoc.ustawienia(null)
        ActivityScenario.launch(MainActivity::class.java).use {
            regula.onNodeWithText("ZAREJESTRUJ TELEFON").assertExists()
            // assertExists only needs the button in the semantics tree, wherever it lies on
            // screen; "Hosting publiczny" must actually be shown.
            regula.onNodeWithText("Hosting publiczny").assertIsDisplayed()
        }
    }
}
