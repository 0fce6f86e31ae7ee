/*
 * A sample checkout screen that puts each of the library's Compose modifiers on plain boxes; the
 * activity only hosts it in a ComposeView. Launcher's indexes name Iban, Cvv and Login for
 * redaction and Email inside Login for unredaction. Launcher then prints what the library reports
 * about these boxes.
 */
package io.quarara.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import io.quarara.ExperimentalQuararaIOComposeApi
import io.quarara.automatedSelector
import io.quarara.quararaRedacted
import io.quarara.quararaSelector
import io.quarara.quararaUnredacted
import io.quarara.redacted
import io.quarara.selector

class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ComposeView(this).apply { setContent { CheckoutScreen() } })
    }
}

/** A checkout page: each box stands for a field of the form. */
@OptIn(ExperimentalQuararaIOComposeApi::class)
@Composable
fun CheckoutScreen() {
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        // As the tests show, redacted() is tracked whatever the indexes hold.
        Box(Modifier.size(160.dp, 20.dp).redacted())
        Box(Modifier.size(160.dp, 20.dp).selector(tag = "Iban", id = "iban"))
        // As the tests show, automatedSelector keeps only the testTag attribute in its semantics.
        Box(Modifier.size(40.dp, 20.dp).automatedSelector(tag = "Cvv", attributes = mapOf("testTag" to "cvv")))
        // Email, Password and Remember sit inside Login, so two-part selectors beginning with
        // Login can reach them.
        Column(Modifier.size(200.dp, 90.dp).quararaSelector(tag = "Login", id = "login")) {
            Box(Modifier.size(160.dp, 20.dp).quararaSelector(tag = "Email", attributes = mapOf("contentDescription" to "e-mail")))
            Box(Modifier.size(160.dp, 20.dp).quararaSelector(tag = "Password", attributes = mapOf("testTag" to "password")))
            // As the tests show, an unredacted child lifts redaction from its own subtree and from
            // the redacted selector around it.
            Box(Modifier.size(160.dp, 20.dp).quararaSelector(tag = "Remember").quararaUnredacted())
        }
        Box(Modifier.size(60.dp).quararaRedacted())
    }
}
