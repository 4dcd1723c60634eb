/*
 * Stand-in for the Seed Vault SDK (com.solanamobile.seedvault), which no registry this project
 * reaches serves: only the members the wallet calls, written from those calls.
 */
package com.solanamobile.seedvault

import android.content.Context

object SeedVault {
    /** Whether the real Seed Vault, or with [simulated] its simulator, answers on this phone. */
    fun isAvailable(context: Context, simulated: Boolean): Boolean {
        val authority = if (simulated) Wallet.SIMULATOR_AUTHORITY else Wallet.AUTHORITY
        return context.contentResolver.acquireContentProviderClient(authority)?.also { it.close() } != null
    }
}
