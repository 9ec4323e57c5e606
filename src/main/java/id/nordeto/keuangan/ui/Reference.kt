package id.nordeto.keuangan.ui

import id.nordeto.keuangan.data.Group

data class Reference(val organization: String, val groups: List<Group>) {
    /**
     * A null id matches nothing; duplicate ids return the first.
     */
    fun group(id: Int?): Group? = groups.firstOrNull { id != null && it.id == id }
}
