package id.nordeto.keuangan

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Test

/**
 * The README's start: the stand-in server on 127.0.0.1, MainActivity launched as the launcher would,
 * and what the first screen holds printed. Not part of the test suite (no "Test" suffix).
 */
class StartApp : AppTest(signedIn = false) {
    @Test
    fun start() {
        compose.waitForIdle()
        Thread.sleep(1_000)
        compose.waitForIdle()
        println("== ${app.getString(R.string.app_name)}: MainActivity against ${server.baseUrl} ==")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        ) + node.children.flatMap { texts(it) }
}
