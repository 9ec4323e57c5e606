package id.nordeto.keuangan.ui.screens

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import id.nordeto.keuangan.data.ReminderSettings
import id.nordeto.keuangan.ui.ScreenContext
import id.nordeto.keuangan.ui.components.AsyncContent
import id.nordeto.keuangan.ui.components.KpField
import id.nordeto.keuangan.ui.components.KpButton
import id.nordeto.keuangan.ui.components.KpOutlinedButton
import id.nordeto.keuangan.ui.components.SectionTitle
import id.nordeto.keuangan.ui.components.SoftCard
import id.nordeto.keuangan.ui.components.kpFieldColors
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.forms.SwitchRow
import id.nordeto.keuangan.ui.theme.Kp
import kotlinx.coroutines.launch

/** Berapa hari sebelum jatuh tempo (untuk kolom genap) dan jamnya (kolom ganjil). */
private val PILIHAN_HARI = (0..7).map { it.toString() to if (it == 0) "Pada hari jatuh tempo" else "$it hari sebelumnya" }
private val PILIHAN_JAM = (5..21).map { "%02d:00".format(it) }.map { it to it.replace(':', '.') }

private fun pilihanKolom(index: Int) = if (index % 2 == 0) PILIHAN_HARI else PILIHAN_JAM

/** Kolom pilihan pengingat: baca-saja, ketukan membuka daftar pilihannya. */
@Composable
internal fun RemindersPickerField(
    label: String,
    value: String,
    enabled: Boolean,
    index: Int,
    supportingText: String,
    onValueChange: (String) -> Unit,
    onClick: () -> Unit,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    val options = pilihanKolom(index)
    LaunchedEffect(interaction, enabled) {
        if (enabled) {
            interaction.interactions.collect(RemindersScreenPickerFieldCollector {
                expanded = true
                onClick()
            })
        }
    }
    Box {
        KpField(
            value = options.firstOrNull { it.first == value }?.second ?: value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            readOnly = true,
            interactionSource = interaction,
            label = { Text(label) },
            supportingText = { Text(supportingText) },
            colors = kpFieldColors(),
        )
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { (nilai, teks) ->
                DropdownMenuItem(text = { Text(teks) }, onClick = { expanded = false; onSelect(nilai) })
            }
        }
    }
}

/** Body of the picker-field lambda: runs [RemindersPickerField] with the given composer. */
internal fun invokeRemindersPickerField(
    label: String,
    value: String,
    enabled: Boolean,
    index: Int,
    supportingText: String,
    onValueChange: (String) -> Unit,
    onClick: () -> Unit,
    onSelect: (String) -> Unit,
    changed: Int,
    composer: Composer,
    changedFlags: Int,
): Any? {
    val body: @Composable () -> Unit = {
        RemindersPickerField(label, value, enabled, index, supportingText, onValueChange, onClick, onSelect)
    }
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit).invoke(composer, changed or changedFlags)
    return Unit
}

/** Pengingat tagihan, cicilan, dan agenda, serta status notifikasi di HP ini. */
@Composable
fun RemindersScreen(ctx: ScreenContext) {
    val loader = rememberLoader(refresh = ctx.version) {
        ctx.container.repository.call { loadReminderSettings(this) }
    }
    // Edits made on this screen; null = as loaded.
    var edited by remember { mutableStateOf<ReminderSettings?>(null) }
    val saving = remember { mutableStateOf(false) }
    val testing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val push = ctx.container.push
    val pushState by push.state.collectAsState()
    var granted by remember { mutableStateOf(push.permissionGranted()) }
    var asked by remember { mutableStateOf(push.permissionAsked) }
    val canEdit = !ctx.readOnly
    // Once a sync has registered the phone, the settings are loaded again for the device count.
    val sync: () -> Unit = { scope.launch { deviceStatusSync(push, ctx); if (push.state.value.registered) loader.reload() } }

    // Each time the screen comes back (e.g. from the system settings), the device is checked again.
    LifecycleResumeEffect(Unit) {
        granted = push.permissionGranted()
        sync()
        RemindersScreenDeviceStatusOnPauseOrDispose(this)
    }
    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        push.permissionAsked = true
        asked = true
        granted = ok
        if (ok) sync()
    }

    ScreenScaffold("Pengingat", ctx, scrollable = true) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // ── HP ini ──
                SectionTitle("HP ini")
                SoftCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            KwStatusLine("Notifikasi belum diizinkan", KwTone.Segera)
                            Text(
                                if (asked) "Izin pernah ditolak. Buka Setelan › Aplikasi › Keuangan › Notifikasi untuk mengizinkannya."
                                else "Izinkan notifikasi supaya pengingat jatuh tempo dan agenda muncul di HP ini.",
                                style = MaterialTheme.typography.bodySmall,
                                color = Kp.colors.muted,
                            )
                            KpButton(onClick = { askPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }) {
                                Text("Izinkan notifikasi")
                            }
                        }
                        when {
                            !pushState.checked -> KwStatusLine("Memeriksa pendaftaran HP ini…", KwTone.Netral)
                            pushState.registered -> KwStatusLine("HP ini terdaftar untuk notifikasi", KwTone.Lunas)
                            !pushState.serverReady && pushState.message == null ->
                                KwStatusLine("Notifikasi belum disiapkan di server", KwTone.Netral)
                            else -> KwStatusLine("HP ini belum terdaftar", KwTone.Segera)
                        }
                        pushState.message?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall, color = Kp.colors.bad)
                        }
                        (edited ?: loader.stateValue())?.push?.let {
                            Text(
                                "${it.devices} perangkat terdaftar di akun Anda.",
                                style = MaterialTheme.typography.bodySmall,
                                color = Kp.colors.muted,
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            KpOutlinedButton(onClick = sync, compact = true) {
                                Text("Daftarkan ulang")
                            }
                            KpOutlinedButton(
                                onClick = {
                                    testing.value = true
                                    scope.launch { sendTestPush(ctx, testing) }
                                },
                                enabled = !testing.value && pushState.registered,
                                compact = true,
                            ) { Text(if (testing.value) "Mengirim…" else "Kirim notifikasi uji") }
                        }
                    }
                }

                AsyncContent(loader) { loaded ->
                    val s = edited ?: loaded
                    val ubah = { next: ReminderSettings -> edited = next }
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        SectionTitle("Tagihan rutin")
                        SwitchRow("Ingatkan tagihan rutin", "Jatuh tempo tagihan yang belum dibayar.", s.billsEnabled) {
                            if (canEdit) ubah(s.copy(billsEnabled = it))
                        }
                        if (s.billsEnabled) {
                            RemindersPickerFieldCall(
                                "Kapan", s.billsDaysBefore.toString(), canEdit, 0, "Dihitung dari tanggal jatuh tempo.",
                                {}, {}, { ubah(s.copy(billsDaysBefore = it.toInt())) }, 0,
                            )(currentComposer, 0)
                            RemindersPickerFieldCall(
                                "Jam", s.billsTime, canEdit, 1, "Waktu notifikasi dikirim.",
                                {}, {}, { ubah(s.copy(billsTime = it)) }, 0,
                            )(currentComposer, 0)
                        }
                        SectionTitle("Hutang & cicilan")
                        SwitchRow("Ingatkan cicilan", "Cicilan dan pelunasan yang belum dibayar.", s.debtsEnabled) {
                            if (canEdit) ubah(s.copy(debtsEnabled = it))
                        }
                        if (s.debtsEnabled) {
                            RemindersPickerFieldCall(
                                "Kapan", s.debtsDaysBefore.toString(), canEdit, 2, "Dihitung dari tanggal jatuh tempo.",
                                {}, {}, { ubah(s.copy(debtsDaysBefore = it.toInt())) }, 0,
                            )(currentComposer, 0)
                            RemindersPickerFieldCall(
                                "Jam", s.debtsTime, canEdit, 3, "Waktu notifikasi dikirim.",
                                {}, {}, { ubah(s.copy(debtsTime = it)) }, 0,
                            )(currentComposer, 0)
                        }
                        SectionTitle("Agenda")
                        SwitchRow(
                            "Ingatkan agenda",
                            "Sesuai pengingat yang dipilih di tiap agenda.",
                            s.agendaEnabled,
                        ) { if (canEdit) ubah(s.copy(agendaEnabled = it)) }
                    }
                }
            }
            val current = edited ?: loader.stateValue()
            if (current != null && canEdit) {
                KwBottomBar {
                    remindersScreenBottomBar(ctx, {
                        saving.value = true
                        scope.launch {
                            saveReminders(ctx, current, saving)
                            // Reloads the device count; the edits stay shown as they were sent.
                            loader.reload()
                        }
                    }, saving)
                }
            }
        }
    }
}

private fun <T> id.nordeto.keuangan.ui.components.Loader<T>.stateValue(): T? =
    (state as? id.nordeto.keuangan.ui.components.Async.Ready)?.value
