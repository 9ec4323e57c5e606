/*
 * Describes the screen class and size in dp; wide holds only for tablets at least 960 dp across.
 */
package id.nordeto.keuangan.ui

data class AppLayout(
    val device: Device,
    val widthDp: Int,
    val heightDp: Int,
) {
    val isTablet: Boolean get() = device == Device.Tablet
    val wide: Boolean get() = isTablet && widthDp >= WIDE_MIN_WIDTH

    companion object {
        const val TABLET_MIN_SMALLEST_WIDTH = 600
        const val WIDE_MIN_WIDTH = 960
    }
}
