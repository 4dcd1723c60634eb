package net.melvavel.wallet

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * What the wallet asks of the system itself rather than of a seed.
 *
 *  - Marking the wallet window secure while a secret is on screen.
 *  - Copying a secret to the clipboard and clearing it again after a while.
 */
@CapacitorPlugin(name = "LuxScreen")
class LuxScreen : Plugin() {

    /**
     * Pending clears run on the main thread, the same thread that copies and watches, so the
     * listener field and the flags never race.
     */
    private val clearer = Handler(Looper.getMainLooper())

    /** The listener currently watching the clipboard, so the last one can leave. */
    private var clipWatch: ClipboardManager.OnPrimaryClipChangedListener? = null

    @PluginMethod
    fun setSecure(call: PluginCall) {
        // A call without "on" secures the window.
        val secure = call.getBoolean("on") ?: true
        // Only MainActivity has setSecretOnScreen; any other host activity gets a rejection.
        val window = activity as? MainActivity
            ?: return call.reject("No wallet window")
        window.runOnUiThread {
            window.setSecretOnScreen(secure)
            call.resolve()
        }
    }

    @PluginMethod
    fun copySecret(call: PluginCall) {
        val text = call.getString("text")
            ?: return call.reject("Nothing to copy")
        // Defaults to one minute (60_000 ms). It is widened to Long for postDelayed.
        val clearAfterMs = (call.getInt("clearAfterMs") ?: 60_000).toLong()

        // Copying, watching and clearing all run on the main thread.
        activity.runOnUiThread {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
                as ClipboardManager

            // A new copy starts the clock from zero; two clocks would clear early.
            clipWatch?.let { clipboard.removePrimaryClipChangedListener(it) }
            // A null token drops every pending message on this handler, and the handler only ever
            // holds clears.
            clearer.removeCallbacksAndMessages(null)

            // The label stays empty; only the text matters.
            val clip = ClipData.newPlainText("", text)
            // Android hides what it flags; that is the point.
            clip.description.extras = PersistableBundle().apply {
                // The constant exists from Android 13; older versions get the key spelled out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                } else {
                    putBoolean("android.content.extra.IS_SENSITIVE", true)
                }
            }
            clipboard.setPrimaryClip(clip)

            // Seeing the clipboard change means something else was copied over
            // the secret.
            var overwritten = false
            // Each copy gets its own flag, so an earlier copy's overwrite never cancels this
            // copy's clear.
            val watch = ClipboardManager.OnPrimaryClipChangedListener { overwritten = true }
            clipboard.addPrimaryClipChangedListener(watch)
            clipWatch = watch

            // The listener is removed first, so the clear below does not trip a flag of its own.
            clearer.postDelayed({
                clipboard.removePrimaryClipChangedListener(watch)
                // The field is dropped only if it still holds this copy's listener, so a newer
                // copy's listener is never forgotten.
                if (clipWatch === watch) clipWatch = null

                // Something else copied over it in the meantime; clearing now
                // would take that instead of the secret.
                if (overwritten) return@postDelayed

                // Before Android 9 an empty clip is the only way to replace the secret.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    clipboard.clearPrimaryClip()
                } else {
                    clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
                }
            }, clearAfterMs)

            // Resolves once the secret is on the clipboard, not when it is cleared.
            call.resolve()
        }
    }
}
