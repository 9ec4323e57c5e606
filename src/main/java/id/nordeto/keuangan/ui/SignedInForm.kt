/*
 * Maps each FormRequest case to its form composable. Each branch passes the container, the
 * signed-in user where the form takes one, and the request's own data. Every form gets two
 * callbacks: onDone closes the form and then reports through ctx.done, while onClose only clears
 * the shell's form. So only a finished form bumps the shell's version and shows a message; a
 * dismissed one leaves everything as it was.
 */
package id.nordeto.keuangan.ui

import androidx.compose.runtime.Composable
import id.nordeto.keuangan.ui.forms.AccountForm
import id.nordeto.keuangan.ui.forms.AgendaForm
import id.nordeto.keuangan.ui.forms.BillForm
import id.nordeto.keuangan.ui.forms.BillPayForm
import id.nordeto.keuangan.ui.forms.CancelTransactionForm
import id.nordeto.keuangan.ui.forms.CategoryForm
import id.nordeto.keuangan.ui.forms.ChangePasswordForm
import id.nordeto.keuangan.ui.forms.DebtForm
import id.nordeto.keuangan.ui.forms.DebtPayForm
import id.nordeto.keuangan.ui.forms.GroupForm
import id.nordeto.keuangan.ui.forms.ProfileForm
import id.nordeto.keuangan.ui.forms.ProjectFinishForm
import id.nordeto.keuangan.ui.forms.ProjectForm
import id.nordeto.keuangan.ui.forms.ResetPasswordForm
import id.nordeto.keuangan.ui.forms.RoleForm
import id.nordeto.keuangan.ui.forms.TransactionForm
import id.nordeto.keuangan.ui.forms.UserForm

/**
 * Opens the form for [request]. A finished form closes and reports through [ScreenContext.done],
 * which also reloads the screens; dismissing only closes it.
 */
@Composable
internal fun SignedInForm(request: FormRequest, ctx: ScreenContext, onClose: () -> Unit) {
    // Shortcuts for the two arguments nearly every branch passes.
    val container = ctx.container
    val user = ctx.user
    // Closes first, then ctx.done increments the shell's version, which reloads the loaders keyed
    // on it and refreshes the session, and shows the text as a message.
    val onDone: (String) -> Unit = { text ->
        onClose()
        ctx.done(text)
    }
    // New-item requests pass a kind or date and null for the item, while edit requests pass the
    // item itself. For example, EditDebt sends request.debt.kind, a null date and the debt, and
    // NewBill sends only request.date.
    when (request) {
        is FormRequest.NewTransaction -> TransactionForm(container, user, request, onDone, onClose)
        is FormRequest.NewDebt -> DebtForm(container, user, request.kind, request.date, null, onDone, onClose)
        is FormRequest.EditDebt -> DebtForm(container, user, request.debt.kind, null, request.debt, onDone, onClose)
        is FormRequest.PayDebt -> DebtPayForm(container, user, request.debtId, onDone, onClose)
        // ChangePassword is an object case, matched without is, and its form takes no user.
        FormRequest.ChangePassword -> ChangePasswordForm(container, onDone, onClose)
        // EditProfile is also an object case; only the signed-in user and the callbacks are
        // passed.
        FormRequest.EditProfile -> ProfileForm(container, user, onDone, onClose)
        is FormRequest.NewBill -> BillForm(container, user, request.date, onDone, onClose)
        is FormRequest.EditBill -> BillForm(container, user, null, onDone, onClose, bill = request.bill)
        is FormRequest.PayBill -> BillPayForm(container, user, request.billId, request.dueOn, onDone, onClose)
        is FormRequest.FinishProject -> ProjectFinishForm(container, user, request.project, onDone, onClose)
        is FormRequest.EditProject -> ProjectForm(container, user, request.project, onDone, onClose)
        is FormRequest.CancelTransaction -> CancelTransactionForm(container, request.transaction, onDone, onClose)
        is FormRequest.EditAgenda -> AgendaForm(container, user, request.agenda, request.date, onDone, onClose)
        is FormRequest.EditCategory -> CategoryForm(container, request.category, request.kind, onDone, onClose)
        is FormRequest.EditGroup -> GroupForm(container, request.group, onDone, onClose)
        is FormRequest.EditRole -> RoleForm(container, user, request.role, onDone, onClose)
        is FormRequest.EditUser -> UserForm(container, user, request.user, onDone, onClose)
        is FormRequest.EditAccount -> AccountForm(container, user, request.account, onDone, onClose)
        is FormRequest.ResetPassword -> ResetPasswordForm(container, request.user, onDone, onClose)
    }
}
