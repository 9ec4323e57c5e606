/*
 * Gives the container's repository and device name to pushManager.sync and suspends until that
 * call returns.
 */
package id.nordeto.keuangan.ui.screens

import id.nordeto.keuangan.push.PushManager
import id.nordeto.keuangan.ui.ScreenContext

internal suspend fun deviceStatusSync(pushManager: PushManager, screenContext: ScreenContext) {
    pushManager.sync(screenContext.container.repository, screenContext.container.deviceName)
}
