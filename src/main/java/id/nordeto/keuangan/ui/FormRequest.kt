/*
 * Describes, as a closed set of variants, which form to open and what data it starts with. Each
 * variant carries only ids, optional prefill values or an existing record, and because the
 * interface is sealed, a `when` over FormRequest can cover every case without an else branch.
 */
package id.nordeto.keuangan.ui

import id.nordeto.keuangan.data.Account
import id.nordeto.keuangan.data.Agenda
import id.nordeto.keuangan.data.Bill
import id.nordeto.keuangan.data.Category
import id.nordeto.keuangan.data.Debt
import id.nordeto.keuangan.data.Group
import id.nordeto.keuangan.data.ManagedUser
import id.nordeto.keuangan.data.Project
import id.nordeto.keuangan.data.RoleDetail
import id.nordeto.keuangan.data.Transaction

sealed interface FormRequest {
    /**
     * Every field has a default, so NewTransaction() alone carries type "out" with all ids and
     * texts null.
     */
    data class NewTransaction(
        val type: String = "out",
        val accountId: Int? = null,
        val toAccountId: Int? = null,
        val title: String? = null,
        val subtitle: String? = null,
    ) : FormRequest
    /**
     * Kind defaults to "payable" and date to null when only some values are given.
     */
    data class NewDebt(val kind: String = "payable", val date: String? = null) : FormRequest
    data class PayDebt(val debtId: Int) : FormRequest
    /**
     * A data object holds no fields, so every use of ChangePassword or EditProfile is the same
     * instance.
     */
    data object ChangePassword : FormRequest
    data object EditProfile : FormRequest
    data class NewBill(val date: String? = null) : FormRequest
    /**
     * Only billId is required here; dueOn stays null unless passed.
     */
    data class PayBill(val billId: Int, val dueOn: String? = null) : FormRequest
    data class EditBill(val bill: Bill) : FormRequest
    data class EditDebt(val debt: Debt) : FormRequest
    data class FinishProject(val project: Project) : FormRequest
    data class CancelTransaction(val transaction: Transaction) : FormRequest
    /**
     * Both agenda and date may be null, so EditAgenda(null) is a valid request.
     */
    data class EditAgenda(val agenda: Agenda?, val date: String? = null) : FormRequest
    /**
     * Kind defaults to "out", the same string NewTransaction uses as its default type.
     */
    data class EditCategory(val category: Category?, val kind: String = "out") : FormRequest
    data class EditGroup(val group: Group?) : FormRequest
    data class EditRole(val role: RoleDetail?) : FormRequest
    data class EditUser(val user: ManagedUser?) : FormRequest
    data class EditAccount(val account: Account?) : FormRequest
    data class EditProject(val project: Project?) : FormRequest
    data class ResetPassword(val user: ManagedUser) : FormRequest
}
