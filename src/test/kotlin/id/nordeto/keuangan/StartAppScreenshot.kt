package id.nordeto.keuangan

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start with a picture: as StartApp, then the screen saved as a PNG. Native graphics
 * exist for x86 only, so this is run by hand (-Dtest=StartAppScreenshot), never in the suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppScreenshot : AppTest(signedIn = false) {
    @Test
    fun start() {
        waitForText("Masuk")
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), "start.png")
        out.parentFile.mkdirs()
        out.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("screenshot: ${out.absolutePath}")
    }
}
