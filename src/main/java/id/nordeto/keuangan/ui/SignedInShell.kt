/*
 * Keeps the signed-in navigation state and hands it to the screens. dest and a back stack decide
 * which page SignedInContent draws, while version and referenceTick drive reloads of the reference
 * loaders. Forms report through ctx.done, which bumps version; that refreshes the session and
 * clears the refused flag, and a readOnlyRefused event sets the flag again. Deeplinks from the
 * container pick a page through destOf and go. Reference data, read-only state, ribbon and the
 * detail-overlay counter reach screens as composition locals.
 */
package id.nordeto.keuangan.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import id.nordeto.keuangan.AppContainer
import id.nordeto.keuangan.data.CurrentUser
import id.nordeto.keuangan.push.Deeplink
import id.nordeto.keuangan.ui.components.LocalDetailOverlay
import id.nordeto.keuangan.ui.components.LocalMessages
import id.nordeto.keuangan.ui.components.LocalRibbon
import id.nordeto.keuangan.ui.components.MessageKind
import id.nordeto.keuangan.ui.components.guessMessageKind
import id.nordeto.keuangan.ui.components.ribbonOf
import id.nordeto.keuangan.ui.components.rememberLoader
import id.nordeto.keuangan.ui.components.value
import id.nordeto.keuangan.ui.theme.Kp

/**
 * Shell setelah masuk: tab bawah [Dest.TABS] (rail di tablet), tujuan lain lewat "Lainnya",
 * [ScreenContext] untuk [SignedInContent], formulir dari [FormRequest], dan data rujukan
 * (pos, nama keluarga, langganan) yang dibagikan lewat composition local.
 */
@Composable
internal fun SignedInShell(user: CurrentUser, session: SessionViewModel, container: AppContainer) {
    val messages = LocalMessages.current
    val repository = container.repository

    // Dest is an enum (it has entries), so it saves into the bundle and the open page survives
    // Activity recreation.
    var dest by rememberSaveable { mutableStateOf(Dest.Home) }
    // Tujuan yang dibuka sebelum dest, untuk tombol kembali; kosong di tab.
    var stack by rememberSaveable { mutableStateOf(emptyList<Dest>()) }
    // Starts at 0 and only rises; ctx.done bumps it after each finished form, and screens also
    // receive it through ScreenContext.
    var version by rememberSaveable { mutableIntStateOf(0) }
    // Data rujukan dimuat ulang setelah setiap penulisan, dan juga saat sebuah form menambah pos/kategori.
    var referenceTick by remember { mutableIntStateOf(0) }
    // form, filter, refused and details use plain remember, so an open form or a pending filter is
    // lost on recreation while the page and stack are kept.
    var form by remember { mutableStateOf<FormRequest?>(null) }
    var filter by remember { mutableStateOf<TransactionFilter?>(null) }
    // Set when the server rejects a write for a lapsed subscription; cleared by the next version
    // bump.
    var refused by remember { mutableStateOf(false) }
    // Number of detail overlays open now, raised and lowered through detailOverlay.
    var details by remember { mutableIntStateOf(0) }
    // Mirrors container.deeplink, which MainActivity sets from notification extras and ctx.follow
    // sets from inside the app.
    val deeplink by container.deeplink.collectAsStateWithLifecycle()

    // Keyed on the user and refreshed on the pair of version and referenceTick, so a bump of
    // either reloads while the old value stays shown; a failed load reads as null.
    val groups = rememberLoader(user.id, refresh = version to referenceTick) {
        repository.call { signedInGroups().data }
    }.value
    // Only settings.name is read here, as the family name in Reference.
    val settings = rememberLoader(user.id, refresh = version to referenceTick) {
        repository.call { signedInSettings().data }
    }.value
    // Reloads on writes and when refused flips, but not on referenceTick.
    val subscription = rememberLoader(user.id, refresh = version to refused) {
        repository.call { signedInSubscription() }
    }.value

    // Jendela langganan: dari tenant, dari langganan, atau dari penulisan yang baru ditolak server.
    val readOnly = refused || user.tenant.readOnly ||
        subscription?.readOnly == true || subscription?.status == "expired"
    // A destination with no permission is open to everyone; any other needs user.can to pass.
    // Remembered per user.
    val destinations = remember(user) { Dest.entries.filter { p -> p.permission?.let(user::can) ?: true } }
    // Keeps the order of Dest.TABS but drops tabs the user cannot open.
    val tabs = Dest.TABS.filter { it in destinations }

    // Example: dest=Home, stack=[]; go(Bills) gives stack=[Home], dest=Bills; go(Debts) gives
    // [Home, Bills], dest=Debts; go(Bills) finds Bills at index 1 and trims to [Home]. Going to
    // any tab clears the stack, and a destination not allowed is ignored.
    fun go(to: Dest) {
        if (to !in destinations) return
        val i = stack.indexOf(to)
        when {
            to in Dest.TABS -> stack = emptyList()
            i >= 0 -> stack = stack.take(i)
            to != dest -> stack = stack + dest
        }
        dest = to
    }
    // null on a tab page, which also disables BackHandler so system back falls through to default
    // handling.
    val back: (() -> Unit)? = if (stack.isEmpty()) null else {
        { dest = stack.last(); stack = stack.dropLast(1) }
    }
    // Any other type gives null, and then go is never called.
    fun destOf(link: Deeplink): Dest? = when (link.type) {
        "agenda" -> Dest.Calendar
        "bill" -> Dest.Bills
        "debt" -> Dest.Debts
        else -> null
    }

    // A notification's deeplink opens its page; the page consumes it once shown.
    LaunchedEffect(deeplink) { deeplink?.let(::destOf)?.let(::go) }
    // Every write may change the user's own snapshot (tenant read-only, name, permissions), and a
    // write that went through shows the family is writable again.
    LaunchedEffect(version) {
        // The initial 0 skips the first composition, so the session is only refreshed after an
        // actual write.
        if (version > 0) {
            refused = false
            session.refresh()
        }
    }
    // A write refused by the server for a lapsed subscription turns the shell read-only at once.
    LaunchedEffect(container) {
        // collect does not return, so this effect runs for the shell's whole life and restarts
        // only if container changes.
        container.readOnlyRefused.collect {
            refused = true
            session.refresh()
        }
    }
    // Inactive while a form is open, so back never switches pages beneath an open form.
    BackHandler(enabled = back != null && form == null) { back?.invoke() }

    // Rebuilt on every recomposition, so screens always see the current version, filter, deeplink
    // and readOnly.
    val ctx = ScreenContext(
        container = container,
        user = user,
        version = version,
        openForm = { form = it },
        navigate = ::go,
        logout = session::logout,
        back = back,
        deeplink = deeplink,
        consumeDeeplink = { container.deeplink.value = null },
        follow = { link ->
            container.deeplink.value = link
            destOf(link)?.let(::go)
        },
        done = { text ->
            version++
            messages.show(text, guessMessageKind(text, MessageKind.Success, repository::isRecentFailure))
        },
        notify = { text ->
            messages.show(text, guessMessageKind(text, MessageKind.Info, repository::isRecentFailure))
        },
        showTransactions = { f ->
            filter = f
            go(Dest.Transactions)
        },
        transactionFilter = filter,
        consumeTransactionFilter = { filter = null },
        destinations = destinations,
        subscription = subscription,
        canRecord = !readOnly && user.canAny("transactions.create", "transactions.manage"),
        readOnly = readOnly,
        message = { text, kind -> messages.show(text, kind) },
    )

    // A blank or missing settings name falls back to the tenant name; groups are empty until
    // loaded or when loading failed.
    val reference = Reference(
        organization = settings?.name?.takeIf { it.isNotBlank() } ?: user.tenant.name,
        groups = groups.orEmpty(),
    )
    // onOpen goes through go, so it does nothing when Subscription is not among the allowed
    // destinations.
    val ribbon = ribbonOf(
        subscription,
        readOnly,
        canManage = user.can("subscription.manage"),
        onOpen = { go(Dest.Subscription) },
    )
    // Remembered so these lambdas stay the same object across recompositions; they change the
    // state holders, not copied values.
    val dataChanged: () -> Unit = remember { { referenceTick++ } }
    // Each open adds one and each close subtracts one, so with two overlays open the bar stays
    // hidden until both close.
    val detailOverlay: (Boolean) -> Unit = remember { { open -> details += if (open) 1 else -1 } }
    // Sections opened from Lainnya keep the Lainnya tab lit.
    val tab = (stack.firstOrNull() ?: dest).takeIf { it in Dest.TABS } ?: Dest.More

    CompositionLocalProvider(
        LocalReference provides reference,
        LocalDataChanged provides dataChanged,
        LocalReadOnly provides readOnly,
        LocalRibbon provides ribbon,
        LocalDetailOverlay provides detailOverlay,
    ) {
        Box(Modifier.fillMaxSize()) {
            // On tablets the rail sits beside the content and is never hidden for detail overlays.
            if (LocalAppLayout.current.isTablet) {
                Row(Modifier.fillMaxSize()) {
                    ShellRail(tabs, tab, ::go)
                    Box(Modifier.weight(1f).fillMaxHeight()) { SignedInContent(dest, ctx) }
                }
            } else {
                // A detail page covers the whole screen, so the tabs step aside meanwhile.
                val bar = details <= 0
                Column(Modifier.fillMaxSize()) {
                    // The tab bar takes the navigation-bar inset, so the screen above leaves it alone.
                    Box(
                        Modifier.weight(1f).fillMaxWidth()
                            .then(if (bar) Modifier.consumeWindowInsets(WindowInsets.navigationBars) else Modifier),
                    ) { SignedInContent(dest, ctx) }
                    // Hidden whenever details is above zero.
                    if (bar) ShellBar(tabs, tab, ::go)
                }
            }
            // Drawn last inside the Box, so an open form covers the page and the bars.
            form?.let { request -> SignedInForm(request, ctx, onClose = { form = null }) }
        }
    }
}

/** Tab bawah di ponsel; tingginya dicatat agar pesan melayang di atasnya. */
@Composable
private fun ShellBar(tabs: List<Dest>, selected: Dest, onSelect: (Dest) -> Unit) {
    val messages = LocalMessages.current
    val density = LocalDensity.current
    // Tied to the bar's time in composition, so it ends when the bar hides for a detail page.
    DisposableEffect(messages) { MessageBarDisposable(messages) }
    // onSizeChanged reports pixels; converted to dp with the current density before being stored
    // in bottomBar.
    NavigationBar(
        modifier = Modifier.onSizeChanged { messages.bottomBar = with(density) { it.height.toDp() } },
        containerColor = Kp.colors.surface,
        contentColor = Kp.colors.ink,
    ) {
        // Icons have no content description since the label beside each one names the tab.
        tabs.forEach { d ->
            NavigationBarItem(
                selected = d == selected,
                onClick = { onSelect(d) },
                icon = { Icon(d.icon, contentDescription = null) },
                label = { Text(d.label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Kp.colors.ink,
                    selectedTextColor = Kp.colors.ink,
                    indicatorColor = Kp.colors.accentSoft,
                    unselectedIconColor = Kp.colors.muted,
                    unselectedTextColor = Kp.colors.muted,
                ),
            )
        }
    }
}

/** Tab yang sama sebagai rail di tablet. */
@Composable
private fun ShellRail(tabs: List<Dest>, selected: Dest, onSelect: (Dest) -> Unit) {
    // Same colours and item order as ShellBar, but the rail records no bottomBar height.
    NavigationRail(
        modifier = Modifier.fillMaxHeight(),
        containerColor = Kp.colors.surface,
        contentColor = Kp.colors.ink,
    ) {
        tabs.forEach { d ->
            NavigationRailItem(
                selected = d == selected,
                onClick = { onSelect(d) },
                icon = { Icon(d.icon, contentDescription = null) },
                label = { Text(d.label) },
                colors = NavigationRailItemDefaults.colors(
                    selectedIconColor = Kp.colors.ink,
                    selectedTextColor = Kp.colors.ink,
                    indicatorColor = Kp.colors.accentSoft,
                    unselectedIconColor = Kp.colors.muted,
                    unselectedTextColor = Kp.colors.muted,
                ),
            )
        }
    }
}
