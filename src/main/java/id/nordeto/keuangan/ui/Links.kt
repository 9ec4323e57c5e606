package id.nordeto.keuangan.ui

import android.content.ActivityNotFoundException
import id.nordeto.keuangan.BuildConfig
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/** An /api/mobile/... path turned into an absolute page URL on the same host. */
fun webUrl(path: String): String {
    val host = Uri.parse(BuildConfig.API_BASE_URL) // .../api/mobile/
    return "${host.scheme}://${host.encodedAuthority}/${path.trimStart('/')}"
}

fun openLink(context: Context, url: String): Boolean = try {
    // NEW_TASK lets this start from a non-Activity context.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
} catch (_: ActivityNotFoundException) {
    // False means no app could handle the URL or the launch was refused, and nothing opened.
    false
} catch (_: SecurityException) {
    false
}

/** Indonesian phone numbers come in as 08..., 62..., or +62...; wa.me wants 62...
 *  digits. Null means the number can't be a WhatsApp number at all. */
fun nomorWa(phone: String): String? {
    val digits = phone.filter { it.isDigit() }
    // Fewer than 8 digits after stripping can't be a phone number.
    if (digits.length < 8) return null
    return when {
        // A leading 0 is the local trunk prefix: "0812-345" gives "62812345".
        digits.startsWith("0") -> "62" + digits.drop(1)
        digits.startsWith("62") -> digits
        else -> "62$digits"
    }
}

/** Opens a wa.me chat with the text prefilled. Returns false (nothing opened)
 *  when the phone can't be WhatsApp. */
fun openWhatsApp(context: Context, phone: String, text: String): Boolean {
    val nomor = nomorWa(phone) ?: return false
    return openLink(context, "https://wa.me/$nomor?text=${Uri.encode(text)}")
}

/** Copies to the clipboard. Android 13+ shows its own confirmation, so no extra
 *  note there; older releases get an explicit note. Returns that note for the
 *  caller to show, or null when nothing needs showing. */
fun copyText(context: Context, label: String, value: String): String? {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    val berhasil = clipboard?.runCatching {
        setPrimaryClip(ClipData.newPlainText(label, value))
        true
    }?.getOrDefault(false) ?: false
    return when {
        // Covers a missing clipboard service and a throwing setPrimaryClip; the note carries the
        // value so it can still be read.
        !berhasil -> "$label tidak bisa disalin di perangkat ini: $value"
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> "$label disalin."
        else -> null
    }
}
