package id.nordeto.keuangan.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// ── Category admin ────

const val KIND_HOUSEHOLD = "rumah_tangga"

fun categoryBody(payload: CategoryPayload) = buildJsonObject {
    put("name", payload.name)
    put("kind", payload.kind)
    put("group_id", payload.groupId)
    put("is_active", payload.isActive)
}

// ── Budget/savings partial update ──

/**
 * Builds a partial PATCH body: an optional single budget line
 * (category id to amount) and an optional savings-target change.
 */
fun budgetPatch(
    line: Pair<Int, Long>? = null,
    target: SavingsChange? = null,
) = buildJsonObject {
    put("partial", true)
    // A null line leaves out "lines" entirely rather than sending an empty array. For example, 3
    // to 50000 gives {"lines":[{"category_id":3,"amount":50000}]}.
    if (line != null) {
        putJsonArray("lines") {
            addJsonObject {
                put("category_id", line.first)
                put("amount", line.second)
            }
        }
    }
    // A null target leaves out "savings_target".
    if (target != null) put("savings_target", target.amount)
}
