/*
 * Turns the rows into CSV text, writes it to a freshly emptied exports folder in the cache
 * directory, exposes the file through FileProvider and opens a chooser to send it.
 */
package id.nordeto.keuangan.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Write [rows] as semicolon-separated CSV with a UTF-8 BOM and open the share sheet. */
fun shareCsv(context: Context, filename: String, rows: List<List<Any?>>) {
    // Example: "=SUM(A1)" becomes "'=SUM(A1)", "a;b" becomes "\"a;b\"", and numbers pass
    // unchanged, so -5 is not prefixed.
    fun cell(value: Any?): String {
        var s = when (value) {
            null -> ""
            is Number -> value.toString()
            else -> value.toString().let { raw ->
                // Prefix text that a spreadsheet would treat as a formula.
                if (raw.isNotEmpty() && raw[0] in "=+-@\t\r") "'$raw" else raw
            }
        }
        // Quoting runs after the formula prefix, so a prefixed value that contains a separator is
        // still wrapped.
        val quote = s.any { it == '"' || it == ';' || it == '\n' || it == '\r' }
        if (quote) s = "\"" + s.replace("\"", "\"\"") + "\""
        return s
    }

    // Clear previously-shared exports.
    val dir = File(context.cacheDir, "exports").apply {
        // Only the latest export is kept on disk.
        deleteRecursively()
        mkdirs()
    }
    val file = File(dir, filename)
    // The BOM lets spreadsheet apps detect UTF-8. Rows are joined with \n and the file has no
    // trailing newline.
    file.writeText("\uFEFF" + rows.joinToString("\n") { row -> row.joinToString(";") { cell(it) } })

    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, filename)
        // Lets the receiving app read the file through the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, "Bagikan $filename").apply {
        // Needed when context is not an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    })
}
