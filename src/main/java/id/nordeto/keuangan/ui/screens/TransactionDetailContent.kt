/*
 * Renders a scrollable detail view for one transaction. It starts with a header of badges, the
 * signed amount and a title. Plates follow to explain a cancellation or a bill or debt origin,
 * then a card of label/value rows, then a closing caption on how cancelling works. Everything
 * shown comes from the transaction, the passed flags and the optional group. The only interaction
 * is navigating to the bills destination through the screen context.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.Group
import id.nordeto.keuangan.data.Transaction
import id.nordeto.keuangan.ui.Dest
import id.nordeto.keuangan.ui.LocalAppLayout
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.InfoPlate
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.tanggal
import id.nordeto.keuangan.ui.tanggalJam
import id.nordeto.keuangan.ui.tanggalPanjang

@Composable
fun TransactionDetailContent(
    transaction: Transaction,
    fromBill: Boolean,
    context: ScreenContext,
    fromDebt: Boolean,
    canCancel: Boolean,
    jenis: String,
    group: Group?,
) {
    // Horizontal padding widens from 16 to 24 dp when the app layout reports a tablet, and the
    // whole column scrolls so long rows and plates stay reachable.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(
                horizontal = if (LocalAppLayout.current.isTablet) 24.dp else 16.dp,
                vertical = 8.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The type badge gets the positive "good" colours only for a live "in" transaction
                // that is neither system nor financing. Cancelled, system, financing and every
                // other type fall back to sunken background with ink text.
                Badge(
                    jenis,
                    bg = if (transaction.type == "in" && !transaction.cancelled &&
                        !transaction.system && !transaction.financing
                    ) Kp.colors.goodSoft else Kp.colors.sunken,
                    fg = if (transaction.type == "in" && !transaction.cancelled &&
                        !transaction.system && !transaction.financing
                    ) Kp.colors.good else Kp.colors.ink,
                )
                // The cancelled badge sits beside the type badge in the same row.
                if (transaction.cancelled) {
                    Badge(
                        "Dibatalkan",
                        bg = Kp.colors.hero,
                        fg = Kp.colors.onHero,
                    )
                }
            }

            // Branch order matters: financing and system entries show the bare amount even when
            // their type is "in", transfers also show it unsigned, "in" gets a plus, and any other
            // type gets a U+2212 minus sign. For example, a system "in" entry shows no sign
            // because the first branch wins.
            val signed = when {
                transaction.financing || transaction.system -> rupiah(transaction.amount)
                transaction.type == "transfer" -> rupiah(transaction.amount)
                transaction.type == "in" -> "+" + rupiah(transaction.amount)
                else -> "\u2212" + rupiah(transaction.amount)
            }
            Text(
                signed,
                style = MaterialTheme.typography.displaySmall.merge(Num)
                    .copy(fontWeight = FontWeight.Bold),
                color = when {
                    // Cancellation is checked first, so a cancelled income is muted and struck
                    // through rather than green.
                    transaction.cancelled -> Kp.colors.muted
                    transaction.type == "in" && !transaction.system && !transaction.financing ->
                        Kp.colors.good
                    else -> Kp.colors.ink
                },
                textDecoration = if (transaction.cancelled) TextDecoration.LineThrough else null,
            )
            // A null or whitespace-only note falls back to the title built by judulTransaksi.
            val judul = transaction.note?.takeIf { it.isNotBlank() } ?: judulTransaksi(transaction)
            Text(
                judul,
                style = MaterialTheme.typography.titleLarge,
                color = Kp.colors.ink,
            )
        }

        if (transaction.cancelled) {
            // The canceller's name is prefixed with a space so the sentence still reads correctly
            // when cancelledBy is null and nothing is inserted.
            val oleh = transaction.cancelledBy?.let { " $it" } ?: ""
            InfoPlate(
                text = "Dibatalkan$oleh pada ${tanggal(transaction.cancelledAt)}. Tetap " +
                    "tercatat di buku kas dengan catatan pembaliknya, tidak dihitung di laporan.",
                icon = Icons.AutoMirrored.Outlined.Undo,
            )
        }

        if (fromBill) {
            // The action label is offered only when Bills is one of the context's destinations;
            // otherwise null is passed as the action.
            val bukaTagihan = if (Dest.Bills in context.destinations) "Buka Tagihan rutin" else null
            SourcePlate(
                text = "Pembayaran tagihan rutin." +
                    if (!transaction.cancelled)
                        " Bila dibatalkan, periode tagihannya terbuka lagi dan perlu dibayar ulang." else "",
                action = bukaTagihan,
                onAction = { context.navigate(Dest.Bills) },
            )
        }
        // The clause about loan principal is appended only when the transaction is financing.
        if (fromDebt) {
            InfoPlate(
                text = "Bagian dari catatan hutang/piutang." +
                    if (transaction.financing)
                        " Ini pokok pinjaman, jadi tidak dihitung sebagai pemasukan atau pengeluaran di laporan." else "",
                icon = Icons.Outlined.Handshake,
            )
        }

        // Rows are label/value pairs in display order, with an em dash standing in for missing
        // values.
        val rows = buildList {
            add("Tanggal" to tanggalPanjang(transaction.date))
            // Transfers show source and destination holders in place of the category, group and
            // direction rows.
            if (transaction.type == "transfer") {
                add("Dari" to holderLine(transaction.account, transaction.holder))
                add("Ke" to holderLine(transaction.toAccount ?: "\u2014", transaction.toHolder))
            } else {
                // System transactions omit the category row.
                if (!transaction.system) add("Kategori" to (transaction.category ?: "\u2014"))
                if (group != null) add("Pos" to group.name)
                add(
                    if (transaction.type == "in") "Masuk ke" to
                        holderLine(transaction.account, transaction.holder)
                    else "Dibayar dari" to
                        holderLine(transaction.account, transaction.holder)
                )
            }
            add("Keterangan" to (transaction.note?.takeIf { it.isNotBlank() } ?: "\u2014"))
            // The recorder name and the formatted creation time are each kept only when not blank,
            // then joined on separate lines. If both are blank, the row shows an em dash.
            add(
                "Dicatat oleh" to listOfNotNull(
                    transaction.recordedBy.takeUnless { it.isBlank() },
                    transaction.createdAt.takeIf { it.isNotBlank() }?.let { tanggalJam(it) }
                ).joinToString("\n").ifEmpty { "\u2014" }
            )
        }
        DetailCard(rows = rows)

        // Only the first matching branch shows. The debt caption overrides canCancel. The
        // permission hint appears only for a live, non-cancellable transaction outside read-only
        // mode, and otherwise no caption is shown.
        when {
            fromDebt && !transaction.cancelled ->
                Caption("Pembatalannya dari rincian hutang/piutang, supaya pokok dan bunganya batal bersama.")
            canCancel ->
                Caption(
                    "Salah catat? Batalkan, lalu catat ulang. Transaksi tidak pernah " +
                        "diubah atau dihapus supaya jejaknya utuh.",
                )
            !transaction.cancelled && !transaction.cancellable && !context.readOnly ->
                Caption("Hanya pencatatnya atau anggota yang berwenang yang bisa membatalkan transaksi ini.")
        }
        // Adds bottom breathing room below the last card or caption.
        Spacer(Modifier.height(8.dp))
    }
}
