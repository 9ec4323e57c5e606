/*
 * Shows the business and project list in two groups, active first and then finished, and opens a
 * detail view for the tapped project. The list and each detail are fetched separately through the
 * repository, and both loaders receive ctx.version as their refresh value. The id of the open
 * project is kept in saveable state. The detail holds its own saveable id for an opened
 * transaction, resolved against the loaded transactions, plus a confirm state shared with the
 * dialog drawn after it. The internal composables below render the pieces of a detail: hero text,
 * income and expense figures, fund buttons, the transaction list, the info card and the management
 * actions.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.Project
import id.nordeto.keuangan.data.Transaction
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.AsyncContent
import id.nordeto.keuangan.ui.components.ConfirmDialog
import id.nordeto.keuangan.ui.components.DetailHost
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.components.LocalDetailClose
import id.nordeto.keuangan.ui.components.SectionTitle
import id.nordeto.keuangan.ui.components.SoftCard
import id.nordeto.keuangan.ui.components.StatCard
import id.nordeto.keuangan.ui.components.rememberConfirm
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.rupiahHasil
import id.nordeto.keuangan.ui.tanggal
import id.nordeto.keuangan.ui.theme.Kp
import id.nordeto.keuangan.ui.theme.Num

/** Usaha & proyek: yang berjalan lebih dulu, lalu yang sudah selesai; rincian per usaha. */
@Composable
fun ProjectsScreen(ctx: ScreenContext) {
    // The whole list comes from one repository call, and ctx.version is passed as the loader's
    // refresh value so the list is tied to that counter.
    val loader = rememberLoader(refresh = ctx.version) {
        ctx.container.repository.call { projects().data }
    }
    // Id of the project shown in the detail, or null while only the list is shown;
    // rememberSaveable keeps it across configuration changes.
    var opened by rememberSaveable { mutableStateOf<Int?>(null) }
    // Read once per composition and used both for the Tambah header pill and for whether the empty
    // state shows its subtitle.
    val canManage = ctx.canWrite("projects.manage")

    // Closing the detail sets opened back to null, which returns to the list.
    DetailHost(opened, { opened = null }, { id -> ProjectDetail(id, ctx) }) {
        ScreenScaffold(
            "Usaha & proyek",
            ctx,
            actions = {
                if (canManage) KwHeaderPill("Tambah", { ctx.openForm(FormRequest.EditProject(null)) }, true)
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // The list is rendered only through AsyncContent, so the lambda receives loaded
                // data.
                AsyncContent(loader) { projects ->
                    if (projects.isEmpty()) {
                        KwEmpty(
                            icon = Icons.Outlined.Storefront,
                            title = "Belum ada usaha atau proyek",
                            subtitle = if (canManage) "Catat usaha sampingan atau proyek dengan dompetnya sendiri, supaya hasilnya terlihat terpisah." else null,
                        )
                    } else {
                        // Only the non-empty list is wrapped in the refresh box; the empty state
                        // is drawn without it.
                        KasRefreshBox(loader) {
                            KwReadable {
                                Column(
                                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
                                ) {
                                    // filter and filterNot on the same flag put each project in
                                    // exactly one group, with active ones listed first.
                                    ProjectGroup("Berjalan", projects.filter { it.active }) { opened = it }
                                    ProjectGroup("Selesai", projects.filterNot { it.active }) { opened = it }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ProjectGroup(title: String, projects: List<Project>, onOpen: (Int) -> Unit) {
    // An empty group draws nothing, not even its heading, so a list with no finished projects
    // shows only the "Berjalan" section.
    if (projects.isEmpty()) return
    // The count follows the title, for example three active projects give "Berjalan · 3".
    SectionTitle("$title · ${projects.size}", Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp))
    projects.forEachIndexed { i, project ->
        if (i > 0) KwRowLine()
        // The whole row is the tap target and passes project.id up, where it becomes the opened
        // id.
        Column(
            Modifier.fillMaxWidth().clickable { onOpen(project.id) }.heightIn(min = 72.dp)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        project.name,
                        style = MaterialTheme.typography.titleMedium,
                        color = Kp.colors.ink,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The client name comes first only when it is non-blank, then the start or
                    // finish date, so a client "Toko A" on an active project gives "Toko A · mulai
                    // …".
                    Text(
                        listOfNotNull(
                            project.client?.takeIf { it.isNotBlank() },
                            if (project.active) "mulai ${tanggal(project.startedOn)}" else "selesai ${tanggal(project.finishedOn)}",
                        ).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = Kp.colors.muted,
                        maxLines = 1,
                    )
                }
                Column(horizontalAlignment = Alignment.End) {
                    // Active projects show the remaining balance and finished ones show profit;
                    // the bad colour is used only for a finished project whose profit is below
                    // zero.
                    Text(
                        if (project.active) rupiah(project.balance) else rupiahHasil(project.profit),
                        style = MaterialTheme.typography.titleMedium.merge(Num),
                        color = if (!project.active && project.profit < 0) Kp.colors.bad else Kp.colors.ink,
                    )
                    Text(
                        if (project.active) "sisa dana" else "hasil",
                        style = MaterialTheme.typography.bodySmall,
                        color = Kp.colors.muted,
                    )
                }
            }
            // SpacedProjectUsage returns something that is invoked with this Column's scope as its
            // receiver, so its content lands inside the row's column.
            SpacedProjectUsage(project)(this)
        }
    }
}

/** Rincian satu usaha: dimuat ulang dari server bersama transaksinya. */
@Composable
private fun ProjectDetail(id: Int, ctx: ScreenContext) {
    // Keyed on id, so opening a different project gets its own loader, and it also receives
    // ctx.version as its refresh value.
    val loader = rememberLoader(id, refresh = ctx.version) {
        ctx.container.repository.call { project(id).data }
    }
    // With no close handler provided, closing falls back to a no-op.
    val close = LocalDetailClose.current ?: {}
    val scope = rememberCoroutineScope()
    val confirm = rememberConfirm()
    // Passing id to rememberSaveable resets the opened transaction when the project id changes, so
    // one project's selection is not carried into another.
    val openedTxn = rememberSaveable(id) { mutableStateOf<Int?>(null) }
    // loaded is null until the fetch completes, so the title falls back to "Usaha" and the
    // subtitle to null.
    val loaded = loader.value

    // The transaction is looked up by id in the loaded list; if no match is found, the detail
    // content renders nothing.
    DetailHost(openedTxn.value, { openedTxn.value = null }, { txId ->
        loaded?.transactions?.firstOrNull { it.id == txId }?.let { TransactionDetailPage(it, ctx) }
    }) {
        DetailScaffold(loaded?.name ?: "Usaha", loaded?.client?.takeIf { it.isNotBlank() }) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // ProjectDetailContent returns composable content that is invoked immediately;
                // recording is allowed only when the user can record and the project is still
                // active.
                AsyncContent(loader) { project ->
                    ProjectDetailContent(
                        project,
                        ctx.canRecord && project.active,
                        ctx,
                        openedTxn,
                        ctx.canWrite("projects.manage"),
                        confirm,
                        scope,
                        close,
                    )()
                }
            }
        }
    }
    // The dialog sits outside DetailHost but reads the same confirm state that was handed to the
    // detail content.
    ConfirmDialog(confirm)
}

/** Isi kartu utama usaha yang berjalan: dana yang masuk dan yang sudah ditarik. */
internal fun balanceHeroContent(project: Project): @Composable ColumnScope.() -> Unit = {
    Text(
        "Dana diisi ${rupiah(project.funded)} · ditarik ${rupiah(project.withdrawn)}",
        style = MaterialTheme.typography.bodySmall,
        color = Kp.colors.onHeroMuted,
    )
}

/** Isi kartu utama usaha yang selesai: masa berjalannya. */
internal fun profitHeroContent(project: Project): @Composable ColumnScope.() -> Unit = {
    Text(
        "${tanggal(project.startedOn)} – ${tanggal(project.finishedOn)}",
        style = MaterialTheme.typography.bodySmall,
        color = Kp.colors.onHeroMuted,
    )
}

/** Pemasukan dan pengeluaran usaha, berdampingan. */
@Composable
internal fun ProjectFigures(project: Project, modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Income is prefixed with a plus and uses the good colour, while expense gets a minus sign
        // and the default colour.
        StatCard("Pemasukan", "+${rupiah(project.income)}", modifier = Modifier.weight(1f), valueColor = Kp.colors.good)
        StatCard("Pengeluaran", "−${rupiah(project.expense)}", modifier = Modifier.weight(1f))
    }
}

/**
 * Catat pemasukan/pengeluaran lewat dompet usaha, lalu isi dana (pindah saldo ke dompetnya) dan
 * tarik dana (pindah saldo dari dompetnya).
 */
@Composable
internal fun ProjectFundActions(project: Project, ctx: ScreenContext, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ProjectDetailTransactionButtons(ctx, project)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Isi dana puts the project account in the slot that Tarik dana leaves null, and the
            // reverse holds for Tarik dana, so the two transfer forms move money in opposite
            // directions.
            KpOutlinedButton(
                onClick = {
                    ctx.openForm(FormRequest.NewTransaction("transfer", null, project.accountId, "Isi dana", project.name))
                },
                modifier = Modifier.weight(1f),
            ) { Text("Isi dana", maxLines = 1) }
            // Disabled unless the balance is above zero, so an empty wallet offers nothing to
            // withdraw.
            KpOutlinedButton(
                onClick = {
                    ctx.openForm(FormRequest.NewTransaction("transfer", project.accountId, null, "Tarik dana", project.name))
                },
                modifier = Modifier.weight(1f),
                enabled = project.balance > 0,
            ) { Text("Tarik dana", maxLines = 1) }
        }
    }
}

/** Transaksi dompet usaha, terbaru lebih dulu. */
@Composable
internal fun ProjectTransactions(project: Project, onClick: (Transaction) -> Unit) {
    Column {
        SectionTitle("Transaksi", Modifier.padding(horizontal = 16.dp))
        // Newest date first, with ties broken by higher id, so two transactions on the same date
        // with ids 7 and 9 list 9 first.
        val rows = project.transactions.sortedWith(compareByDescending<Transaction> { it.date }.thenByDescending { it.id })
        // For an empty list the message is shown and the loop below draws nothing.
        if (rows.isEmpty()) {
            Text(
                "Belum ada transaksi.",
                style = MaterialTheme.typography.bodyMedium,
                color = Kp.colors.muted,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
        rows.forEachIndexed { i, t ->
            if (i > 0) HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Kp.colors.line)
            TransactionRow(txn = t, onClick = { onClick(t) }, showRule = true)
        }
    }
}

/** Keterangan usaha: tanggal, klien, dompet, catatan. */
@Composable
internal fun ProjectInfo(project: Project, modifier: Modifier) {
    SoftCard(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            InfoLine("Mulai", tanggal(project.startedOn))
            // The finish line appears only when finishedOn is non-null.
            project.finishedOn?.let { InfoLine("Selesai", tanggal(it)) }
            project.client?.takeIf { it.isNotBlank() }?.let { InfoLine("Klien", it) }
            // A blank account name falls back to "Proyek: " followed by the project name.
            InfoLine("Dompet", project.account.ifBlank { "Proyek: ${project.name}" })
            project.note?.takeIf { it.isNotBlank() }?.let { InfoLine("Catatan", it) }
        }
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Weights 0.4 and 0.6 split each row's width the same way, so values line up in one column
        // across all info lines.
        Text(label, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.muted, modifier = Modifier.weight(0.4f))
        Text(value, style = MaterialTheme.typography.bodyMedium, color = Kp.colors.ink, modifier = Modifier.weight(0.6f))
    }
}

/**
 * Kelola usaha: ubah dan selesaikan (yang berjalan), buka lagi (yang selesai), hapus selama belum
 * ada transaksi. Usaha bersisa dana diselesaikan lewat form (akun penampung); yang kosong cukup
 * dikonfirmasi lewat [onSettle].
 */
@Composable
internal fun ProjectManage(
    project: Project,
    ctx: ScreenContext,
    modifier: Modifier,
    onSettle: () -> Unit,
    onDelete: () -> Unit,
) {
    // A separate scope is created here and handed to the reopen section for its work.
    val scope = rememberCoroutineScope()
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("Kelola")
        // Active projects get edit and finish actions, while finished ones get only the reopen
        // section.
        if (project.active) {
            KasActionRow(
                icon = Icons.Outlined.Edit,
                title = "Ubah usaha",
                description = "Nama, klien, tanggal mulai, catatan.",
                onClick = { ctx.openForm(FormRequest.EditProject(project)) },
            )
            HorizontalDivider(color = Kp.colors.line)
            // With a positive balance, finishing opens the FinishProject form to pick a
            // destination account; with zero or less it calls onSettle directly.
            KasActionRow(
                icon = Icons.Outlined.Flag,
                title = "Selesaikan",
                description = if (project.balance > 0) "Sisa ${rupiah(project.balance)} dipindah ke akun pilihan Anda."
                else "Dompetnya sudah kosong.",
                onClick = {
                    if (project.balance > 0) ctx.openForm(FormRequest.FinishProject(project)) else onSettle()
                },
            )
        } else {
            ProjectDetailReopenSection(ctx, scope, project)
        }
        HorizontalDivider(color = Kp.colors.line)
        // Deletion is offered only when transactionsCount is zero; otherwise the row gets the Mati
        // tone, shows the count and has no click handler.
        if (project.transactionsCount > 0) {
            KasActionRow(
                icon = Icons.Outlined.DeleteOutline,
                title = "Hapus tidak tersedia",
                description = "Sudah punya ${project.transactionsCount} transaksi.",
                nada = KasNada.Mati,
            )
        } else {
            KasActionRow(
                icon = Icons.Outlined.DeleteOutline,
                title = "Hapus usaha",
                description = "Hanya bisa selama belum ada transaksi.",
                nada = KasNada.Bahaya,
                onClick = onDelete,
            )
        }
    }
}
