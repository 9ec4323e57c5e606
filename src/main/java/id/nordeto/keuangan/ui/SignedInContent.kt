/*
 * Picks the screen composable for the signed-in destination. A when over dest calls one screen for
 * each value, and every screen gets the same ScreenContext. No state is kept here, so the caller
 * owns dest and ctx and changes the screen by recomposing with a new dest.
 */
package id.nordeto.keuangan.ui

import androidx.compose.runtime.Composable
import id.nordeto.keuangan.ui.screens.AccountsScreen
import id.nordeto.keuangan.ui.screens.BillsScreen
import id.nordeto.keuangan.ui.screens.BudgetScreen
import id.nordeto.keuangan.ui.screens.CalendarScreen
import id.nordeto.keuangan.ui.screens.CategoriesScreen
import id.nordeto.keuangan.ui.screens.DebtsScreen
import id.nordeto.keuangan.ui.screens.HomeScreen
import id.nordeto.keuangan.ui.screens.MoreScreen
import id.nordeto.keuangan.ui.screens.ProfileScreen
import id.nordeto.keuangan.ui.screens.ProjectsScreen
import id.nordeto.keuangan.ui.screens.RemindersScreen
import id.nordeto.keuangan.ui.screens.ReportsScreen
import id.nordeto.keuangan.ui.screens.SettingsScreen
import id.nordeto.keuangan.ui.screens.SubscriptionScreen
import id.nordeto.keuangan.ui.screens.TransactionsScreen
import id.nordeto.keuangan.ui.screens.UsersScreen
import id.nordeto.keuangan.ui.screens.RolesScreen
import id.nordeto.keuangan.ui.screens.AppearanceScreen

/**
 * When dest changes between recompositions, the old branch's screen leaves composition, so its
 * remembered state and effects are disposed instead of carried over to the new screen.
 */
@Composable
internal fun SignedInContent(dest: Dest, ctx: ScreenContext) {
    // All eighteen branches pass ctx unchanged, so shared data and callbacks reach the screens
    // only through it.
    when (dest) {
        Dest.Home -> HomeScreen(ctx)
        Dest.More -> MoreScreen(ctx)
        Dest.Transactions -> TransactionsScreen(ctx)
        Dest.Budget -> BudgetScreen(ctx)
        Dest.Reports -> ReportsScreen(ctx)
        Dest.Calendar -> CalendarScreen(ctx)
        Dest.Bills -> BillsScreen(ctx)
        Dest.Debts -> DebtsScreen(ctx)
        Dest.Projects -> ProjectsScreen(ctx)
        Dest.Accounts -> AccountsScreen(ctx)
        Dest.Categories -> CategoriesScreen(ctx)
        Dest.Settings -> SettingsScreen(ctx)
        Dest.Subscription -> SubscriptionScreen(ctx)
        Dest.Users -> UsersScreen(ctx)
        Dest.Roles -> RolesScreen(ctx)
        Dest.Appearance -> AppearanceScreen(ctx)
        Dest.Reminders -> RemindersScreen(ctx)
        Dest.Profile -> ProfileScreen(ctx)
    }
}
