/*
 * Draws the scrolling body of one project's detail screen as a class that is itself a composable
 * lambda, so callers draw it by invoking it. Sections run top to bottom: a closed-project notice,
 * a hero card chosen by the active flag, figures, optional fund actions, the transaction list,
 * info and, when manage is set, settle and delete controls. Tapping a transaction only writes its
 * id into the shared openedTxn state. Settle and delete each pass through confirm.ask first, and
 * only its callback starts work in the given scope.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import id.nordeto.keuangan.data.Project
import id.nordeto.keuangan.data.Transaction
import id.nordeto.keuangan.ui.act
import id.nordeto.keuangan.ui.rupiah
import id.nordeto.keuangan.ui.rupiahHasil
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.InfoPlate
import id.nordeto.keuangan.ui.components.ConfirmState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scrolling body of the project detail: status, hero figure, fund actions,
 * transactions, info and, when allowed, the settle/delete controls.
 */
internal class ProjectDetailContent(
    private val project: Project,
    private val catat: Boolean,
    private val ctx: ScreenContext,
    private val openedTxn: MutableState<Int?>,
    private val manage: Boolean,
    private val confirm: ConfirmState,
    private val scope: CoroutineScope,
    private val close: () -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The scroll state is remembered inside this call, so the whole column, transaction list
        // included, scrolls as one and keeps its position across recompositions.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // One horizontal padding is shared by every section that takes a modifier; the
            // transaction list is given none here.
            val pad = Modifier.padding(horizontal = 16.dp)

            // The notice and the profit hero both depend on active being false, so a finished
            // project shows both.
            if (!project.active) {
                InfoPlate(
                    text = "Sudah selesai. Dompetnya ditutup dan tidak bisa dipakai mencatat.",
                    modifier = pad,
                    icon = Icons.Outlined.Flag,
                )
            }

            // While the project runs, the hero shows what's left in its purse;
            // once it's done, it shows the profit instead.
            if (project.active) {
                KasHeroCard(
                    "Sisa dana",
                    rupiah(project.balance),
                    modifier = pad,
                    content = balanceHeroContent(project),
                )
            } else {
                KasHeroCard(
                    "Hasil (pemasukan − pengeluaran)",
                    rupiahHasil(project.profit),
                    modifier = pad,
                    content = profitHeroContent(project),
                )
            }
            // Income and spending, shown apart from the hero card.
            ProjectFigures(project, pad)

            // Fund actions depend only on catat, not on whether the project is active.
            if (catat) ProjectFundActions(project, ctx, pad)

            // Remembered so the callback keeps its identity across recompositions.
            val onTransactionClick = remember(openedTxn) { { it: Transaction -> openedTxn.value = it.id } }
            // For example, tapping a transaction with id 7 sets openedTxn.value to 7.
            ProjectTransactions(project, onTransactionClick)
            ProjectInfo(project, pad)

            if (manage) {
                // Keyed on confirm, project, ctx and scope, so the callback is rebuilt when any of
                // them changes and its dialog text uses the current name and profit.
                val onSettle = remember(confirm, project, ctx, scope) {
                    {
                        confirm.ask(
                            "Selesaikan ${project.name}?",
                            "Ditutup dengan hasil ${rupiahHasil(project.profit)}. Dompetnya sudah kosong, jadi tidak ada uang yang dipindahkan. Bisa dibuka lagi.",
                            "Selesaikan",
                            false,
                        ) {
                            // The profit in this message is read from the captured project when
                            // the confirmation is accepted.
                            ctx.act(scope, "${project.name} selesai · hasil ${rupiahHasil(project.profit)}") {
                                // FinishProjectCall is built for this project and invoked with the
                                // act block's receiver.
                                FinishProjectCall(project)(this)
                            }
                        }
                    }
                }
                // Also keyed on close, since the delete task receives it.
                val onDelete = remember(confirm, project, ctx, scope, close) {
                    {
                        confirm.ask(
                            "Hapus ${project.name}?",
                            "${project.name} dan dompetnya dihapus permanen. Hanya bisa selama belum ada transaksi.",
                            "Hapus",
                            true,
                        ) {
                            // Unlike settle, this path checks readOnly itself and, when it is set,
                            // only notifies instead of launching the task.
                            if (ctx.readOnly) ctx.notify("Langganan berakhir — data hanya bisa dibaca.")
                            else scope.launch {
                                // The task gets ctx, the project and close, and runs in a
                                // coroutine launched on scope.
                                DeleteProjectTask(ctx, project, close).run()
                            }
                        }
                    }
                }
                // ProjectManage receives both callbacks; nothing in this class calls them
                // directly.
                ProjectManage(project, ctx, pad, onSettle, onDelete)
            }
        }
    }
}
