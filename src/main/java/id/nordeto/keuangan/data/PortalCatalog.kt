package id.nordeto.keuangan.data

import kotlinx.serialization.Serializable

/** Katalog portal: daftar paket dan batasannya. */
@Serializable
data class PortalCatalog(
    val plans: List<PortalPlan> = emptyList(),
    val limits: List<PortalLimit> = emptyList(),
)
