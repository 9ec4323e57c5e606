/*
 * Shows a family's members and their outstanding invitations, with a detail view for one member
 * and a sheet for one invitation. UsersScreen loads users and invitations together into one loader
 * result and keeps the opened member id and the chosen invitation in state. From the
 * subscription's user limit and the active count it derives whether the plan is full. DetailHost
 * lays UserDetail over the list while a loaded member matches the opened id, and InvitationSheet
 * appears whenever an invitation is held. Write actions show only when
 * ctx.canWrite("users.manage") holds; they go through ctx.openForm, ctx.act, or a confirmation
 * sheet that launches the delete.
 */
package id.nordeto.keuangan.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.MarkEmailUnread
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import id.nordeto.keuangan.data.ManagedUser
import id.nordeto.keuangan.ui.Dest
import id.nordeto.keuangan.ui.FormRequest
import id.nordeto.keuangan.ui.ReadOnlyNote
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.act
import id.nordeto.keuangan.ui.components.AsyncContent
import id.nordeto.keuangan.ui.components.Avatar
import id.nordeto.keuangan.ui.components.DetailHost
import id.nordeto.keuangan.ui.components.EmptyState
import id.nordeto.keuangan.ui.components.FormErrorText
import id.nordeto.keuangan.ui.components.KpSheet
import id.nordeto.keuangan.ui.components.StatusPill
import id.nordeto.keuangan.ui.components.Tone
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.forms.Invitation
import id.nordeto.keuangan.ui.forms.InvitationApi
import id.nordeto.keuangan.ui.forms.OrgConfirmSheet
import id.nordeto.keuangan.ui.forms.OrgKv
import id.nordeto.keuangan.ui.forms.OrgMainButton
import id.nordeto.keuangan.ui.forms.OrgPlate
import id.nordeto.keuangan.ui.forms.OrgRow
import id.nordeto.keuangan.ui.forms.OrgSectionTitle
import id.nordeto.keuangan.ui.forms.OrgSoftCard
import id.nordeto.keuangan.ui.tanggal
import id.nordeto.keuangan.ui.theme.Kp
import kotlinx.coroutines.launch

/**
 * Anggota keluarga dan undangan yang belum diterima. "Tambah" hilang saat baca-saja atau saat
 * anggota aktif sudah sebanyak batas paket.
 */
@Composable
fun UsersScreen(ctx: ScreenContext) {
    // Keyed on ctx.container, so the same InvitationApi survives recompositions and is rebuilt
    // only when the container changes.
    val invitations = remember(ctx.container) { InvitationApi(ctx.container) }
    // A version bump reloads in place, so an open detail stays open while the list refreshes.
    val loader = rememberLoader(refresh = ctx.version) {
        // Both lists form one Result: if invitations.list() fails, getOrThrow throws inside
        // mapCatching, so the whole load fails rather than showing members without invitations.
        ctx.container.repository.call { users().data }
            .mapCatching { users -> UsersData(users, invitations.list().getOrThrow()) }
    }
    // Saveable, so the opened member survives recreation; only the id is stored, and the member
    // itself is looked up again after every load.
    val openedId = rememberSaveable { mutableStateOf<Int?>(null) }
    // Non-null means the invitation sheet is showing; unlike openedId this is plain remember and
    // is not restored after recreation.
    val invitation = remember { mutableStateOf<Invitation?>(null) }
    // Hoisted here and handed to both the list content and InvitationSheet, so they share one
    // error value.
    val invitationError = remember { mutableStateOf<String?>(null) }
    // Null when there is no subscription or it carries no user limit; then the plan never counts
    // as full.
    val limit = ctx.subscription?.limits?.users
    val loaded = loader.value
    // Null until the loader has data, which also keeps full false while loading.
    val activeCount = loaded?.users?.count { it.isActive }
    // With a limit of 5 and 5 active members, full is true; with 4 active or no limit, it is
    // false. Inactive members do not count toward the limit.
    val full = limit != null && activeCount != null && activeCount >= limit
    // Resolved against the current list, so if a reload no longer contains the member (for example
    // after a delete), opened becomes null and the detail closes.
    val opened = loaded?.users?.firstOrNull { it.id == openedId.value }

    // Both the host's close and the detail's own close clear openedId, so either path returns to
    // the list.
    DetailHost(
        opened = opened,
        onClose = { openedId.value = null },
        detail = { m -> UserDetail(m, ctx, onClose = { openedId.value = null }) },
    ) {
        // The top-bar action receives full, so it can react to the plan limit.
        ScreenScaffold(title = "Anggota keluarga", ctx = ctx, actions = { UsersScreenButton(ctx, full) }) { padding ->
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
                // The list is composed only once the loader holds data; loading and failure are
                // left to AsyncContent.
                AsyncContent(loader) { data ->
                    UsersListContent(data, ctx, full, limit, activeCount, openedId, invitation, invitationError)
                }
            }
        }
    }

    // Drawn after the scaffold, so the sheet sits above the list and any open detail.
    invitation.value?.let { inv ->
        InvitationSheet(inv, ctx, invitations, invitationError, onClose = { invitation.value = null })
    }
}

/** Daftar anggota (aktif dulu) dan undangan yang menunggu. */
@Composable
internal fun UsersList(
    data: UsersData,
    ctx: ScreenContext,
    limit: Int?,
    full: Boolean,
    activeCount: Int,
    onOpen: (ManagedUser) -> Unit,
    onInvite: (Invitation) -> Unit,
) {
    // compareByDescending on a Boolean puts true first, so active members come before inactive
    // ones. Within each group names sort case-insensitively; for example "ani" (active), "Budi"
    // (active), "Citra" (inactive).
    val members = data.users.sortedWith(compareByDescending<ManagedUser> { it.isActive }.thenBy { it.name.lowercase() })
    // Accepted invitations are already members; expired ones stay listed so they can be revoked.
    val pending = data.invitations.filter { it.status == "pending" || it.status == "expired" }
    Column(
        Modifier.widthIn(max = 720.dp).fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ReadOnlyNote()
        // When planLabel is null, orEmpty leaves a trailing space that trimEnd removes, giving for
        // example "3 dari 5 anggota aktif di paket".
        Text(
            if (limit != null) "$activeCount dari $limit anggota aktif di paket ${ctx.subscription?.planLabel.orEmpty()}".trimEnd()
            else "$activeCount anggota aktif",
            style = MaterialTheme.typography.bodySmall,
            color = Kp.colors.muted,
        )
        // When the plan is full, a notice is shown, followed by a link to the subscription screen
        // if that destination is available.
        if (full) {
            OrgPlate(
                text = "Paket sudah penuh. Nonaktifkan anggota yang tidak memakai aplikasi, atau naikkan paket di Langganan.",
                icon = Icons.Outlined.WorkspacePremium,
                container = Kp.colors.accentSoft,
                content = Kp.colors.accentStrong,
            )
            // The link is offered only when the subscription destination is among
            // ctx.destinations, so navigate is never called for a destination that is not
            // available.
            if (Dest.Subscription in ctx.destinations) {
                OrgRow(icon = Icons.Outlined.WorkspacePremium, title = "Buka Langganan", onClick = { ctx.navigate(Dest.Subscription) })
            }
        }

        // The empty state is added above the member Column, which is still emitted but has no
        // rows.
        if (members.isEmpty()) EmptyState(Icons.Outlined.Groups, "Belum ada anggota")
        Column {
            // A divider goes before every row except the first, so it appears only between rows.
            members.forEachIndexed { i, m ->
                if (i > 0) HorizontalDivider(color = Kp.colors.line)
                // Marks the signed-in user's own row by comparing ids with ctx.user.id.
                MemberRow(m, me = m.id == ctx.user.id) { onOpen(m) }
            }
        }

        if (pending.isNotEmpty()) {
            Column {
                OrgSectionTitle("Undangan", "Ketuk untuk mengirim ulang atau mencabut")
                pending.forEachIndexed { i, inv ->
                    if (i > 0) HorizontalDivider(color = Kp.colors.line)
                    // The hint uses roleLabel, else a non-blank role, plus either "kedaluwarsa" or
                    // the expiry date, joined by " · ". If both parts are null, the joined text is
                    // empty and ifBlank turns it into a null hint.
                    OrgRow(
                        icon = Icons.Outlined.MarkEmailUnread,
                        title = inv.email,
                        hint = listOfNotNull(
                            inv.roleLabel ?: inv.role.takeIf { it.isNotBlank() },
                            if (inv.status == "expired") "kedaluwarsa"
                            else inv.expiresAt?.let { "berlaku sampai ${tanggal(it)}" },
                        ).joinToString(" · ").ifBlank { null },
                        onClick = { onInvite(inv) },
                    )
                }
            }
        }
    }
}

/**
 * A single tappable member line with an avatar, name, username with role, and a pill for inactive
 * members.
 */
@Composable
private fun MemberRow(m: ManagedUser, me: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).heightIn(min = 64.dp).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(m.name, me = me)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Inactive members get the muted colour, and the viewer's own row is suffixed with
            // "(Anda)".
            Text(
                if (me) "${m.name} (Anda)" else m.name,
                style = MaterialTheme.typography.titleMedium,
                color = if (m.isActive) Kp.colors.ink else Kp.colors.muted,
            )
            Text(
                listOfNotNull("@${m.username}", m.roleLabel ?: m.role).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = Kp.colors.muted,
            )
        }
        // Only inactive members get a pill; active rows show none.
        if (!m.isActive) StatusPill("Nonaktif", Tone.Neutral)
    }
}

/** Rincian satu anggota dengan tindakannya: ubah, atur ulang kata sandi, aktif/nonaktif, hapus. */
@Composable
private fun UserDetail(m: ManagedUser, ctx: ScreenContext, onClose: () -> Unit) {
    // The scope is tied to this detail, and it runs both the ctx.act calls and the delete.
    val scope = rememberCoroutineScope()
    // Non-null = the delete confirmation is open for this name.
    val confirm = remember { mutableStateOf<String?>(null) }
    // Holds the delete error shown inside the confirmation sheet; it is cleared each time the
    // sheet opens or a delete starts.
    val error = remember { mutableStateOf<String?>(null) }
    // Stays true while the delete runs; it disables the sheet and blocks dismissal.
    val busy = remember { mutableStateOf(false) }
    // Users cannot deactivate or delete their own account, so those rows are hidden when self is
    // true.
    val self = m.id == ctx.user.id
    val canManage = ctx.canWrite("users.manage")

    DetailScaffold(title = m.name, subtitle = "@${m.username}") { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier.widthIn(max = 720.dp).fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Falls back from roleLabel to role, then to "Tanpa peran" when both are null.
                    StatusPill(m.roleLabel ?: m.role ?: "Tanpa peran", Tone.Accent)
                    StatusPill(if (m.isActive) "Aktif" else "Nonaktif", if (m.isActive) Tone.Good else Tone.Neutral)
                }
                ReadOnlyNote()
                OrgSoftCard { UserDetailContent(m) }
                // Without the users.manage write right, the detail is view-only and shows no
                // action rows.
                if (canManage) {
                    Column {
                        OrgRow(
                            icon = Icons.Outlined.Edit,
                            title = "Ubah data",
                            hint = if (self) "Nama dan kontak; peran Anda sendiri tidak bisa diubah" else "Nama, kontak, dan peran",
                            onClick = { ctx.openForm(FormRequest.EditUser(m)) },
                        )
                        HorizontalDivider(color = Kp.colors.line)
                        OrgRow(
                            icon = Icons.Outlined.Key,
                            title = "Atur ulang kata sandi",
                            hint = "Untuk yang lupa kata sandi; data masuk baru bisa dikirim lewat WhatsApp atau disalin",
                            onClick = { ctx.openForm(FormRequest.ResetPassword(m)) },
                        )
                        // Deactivate, reactivate and delete are offered only for other members.
                        if (!self) {
                            HorizontalDivider(color = Kp.colors.line)
                            // The toggle row reflects the current state: active members can be
                            // deactivated, and inactive ones reactivated.
                            if (m.isActive) {
                                OrgRow(
                                    icon = Icons.Outlined.Block,
                                    title = "Nonaktifkan",
                                    hint = "Tidak bisa masuk sampai diaktifkan lagi; datanya tetap ada",
                                    chevron = false,
                                    onClick = { ctx.act(scope, "${m.name} dinonaktifkan.") { updateUserCall(m, false) } },
                                )
                            } else {
                                OrgRow(
                                    icon = Icons.Outlined.CheckCircle,
                                    title = "Aktifkan lagi",
                                    hint = "Bisa masuk lagi dengan data masuk yang lama",
                                    chevron = false,
                                    onClick = { ctx.act(scope, "${m.name} diaktifkan lagi.") { updateUserCall(m, true) } },
                                )
                            }
                            HorizontalDivider(color = Kp.colors.line)
                            // Tapping delete only opens the confirmation by storing the name and
                            // clears any earlier error; nothing is deleted yet.
                            OrgRow(
                                icon = Icons.Outlined.DeleteOutline,
                                title = "Hapus anggota",
                                hint = "Akunnya tidak bisa dipakai masuk lagi",
                                chevron = false,
                                danger = true,
                                onClick = { confirm.value = m.name; error.value = null },
                            )
                        }
                    }
                }
            }
        }
    }

    // The confirmation states are passed to deleteUserLaunch so it can update busy, error and
    // confirm and call onClose. Dismissing is ignored while busy, so the sheet cannot close during
    // a request.
    confirm.value?.let { name ->
        OrgConfirmSheet(
            title = "Hapus $name?",
            message = "Akun @${m.username} dihapus dan tidak bisa dipakai masuk lagi. Bila hanya ingin menghentikannya sementara, pilih Nonaktifkan.",
            confirmLabel = "Hapus anggota",
            details = emptyList(),
            busy = busy.value,
            error = error.value,
            onConfirm = {
                busy.value = true
                error.value = null
                scope.launch { deleteUserLaunch(ctx, m, onClose, confirm, error, busy) }
            },
            onDismiss = { if (!busy.value) confirm.value = null },
        )
    }
}

/** Undangan yang belum diterima: kirim ulang atau cabut. */
@Composable
private fun InvitationSheet(
    inv: Invitation,
    ctx: ScreenContext,
    api: InvitationApi,
    error: androidx.compose.runtime.MutableState<String?>,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }

    // This helper is shared by both invitation buttons. It marks the sheet busy and clears the old
    // error before launching, and it resets busy after either outcome.
    fun run(success: String, call: suspend () -> Result<Any>) {
        busy.value = true
        error.value = null
        scope.launch {
            // On success the sheet closes before ctx.done reports the message. On failure the
            // exception's message is shown, or a fixed text when the message is null.
            call()
                .onSuccess { onClose(); ctx.done(success) }
                .onFailure { error.value = it.message ?: "Undangan belum bisa diproses." }
            busy.value = false
        }
    }

    KpSheet("Undangan ${inv.email}", onClose) {
        Column {
            // Falls back from roleLabel to role, then to "—" when role is blank.
            OrgKv("Peran", inv.roleLabel ?: inv.role.ifBlank { "—" })
            // The "Diundang oleh" line appears only when the inviter is known.
            inv.invitedBy?.let { OrgKv("Diundang oleh", it) }
            OrgKv("Dikirim", tanggal(inv.sentAt))
            OrgKv("Berlaku sampai", tanggal(inv.expiresAt), last = true)
        }
        // Expired links can only be revoked, so the hint changes to suggest revoking and inviting
        // again.
        Text(
            if (inv.status == "expired") "Tautannya sudah kedaluwarsa. Cabut undangan ini, lalu undang lagi lewat Tambah."
            else "Tautan di email berlaku 7 hari. Bila emailnya belum sampai, kirim ulang.",
            style = MaterialTheme.typography.bodySmall,
            color = Kp.colors.muted,
        )
        FormErrorText(error.value)
        // Without the users.manage write right, the sheet shows details only.
        if (ctx.canWrite("users.manage")) {
            // Resending is offered only for pending invitations, so an expired one shows just the
            // revoke button.
            if (inv.status == "pending") OrgMainButton(
                "Kirim ulang",
                { run("Undangan dikirim ulang ke ${inv.email}.") { api.resend(inv.id) } },
                icon = Icons.AutoMirrored.Outlined.Send,
                enabled = !busy.value,
            )
            // Both buttons are disabled while busy, so only one call runs at a time.
            OrgMainButton(
                "Cabut undangan",
                { run("Undangan untuk ${inv.email} dicabut.") { api.revoke(inv.id) } },
                enabled = !busy.value,
                destructive = true,
                quiet = true,
            )
        }
    }
}
