package id.nordeto.keuangan.ui.components

/** A load state together with the action that reloads it. */
class Loader<T>(
    val state: Async<T>,
    val reload: () -> Unit,
)
