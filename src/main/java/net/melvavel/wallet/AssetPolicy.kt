/*
 * Refuses null asset paths and any path starting with /_capacitor_.
 */
package net.melvavel.wallet

object AssetPolicy {
  fun allowedPath(path: String?): Boolean =
    path != null &&
    !path.startsWith("/_capacitor_") &&
    ".." !in path.split(*charArrayOf())
}
