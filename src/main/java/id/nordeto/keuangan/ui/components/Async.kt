package id.nordeto.keuangan.ui.components

/** UI state of an asynchronous load: loading / failed / ready. */
sealed interface Async<out T> {
    /**
     * Typed as Nothing, so one object serves as Async of any T.
     */
    data object Loading : Async<Nothing>

    data class Ready<T>(val value: T) : Async<T>

    data class Failed(val message: String) : Async<Nothing>
}
