// Small stand-in written for this project: replaces Anko 0.9's AlertDialogBuilder
// (org.jetbrains.anko), a thin wrapper around android.app.AlertDialog.Builder.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Wraps AlertDialog.Builder with text-only setters; unlike Anko's builder, title and message take
 * no string resource ids and there is no neutral button.
 */
class AlertDialogBuilder(val ctx: Context) {

    private val builder = AlertDialog.Builder(ctx)

    /** The dialog made by show(), null before. */
    var dialog: AlertDialog? = null
        private set

    fun title(title: CharSequence) {
        builder.setTitle(title)
    }

    fun message(message: CharSequence) {
        builder.setMessage(message)
    }

    fun cancellable(value: Boolean = true) {
        builder.setCancelable(value)
    }

    fun positiveButton(title: CharSequence, callback: DialogInterface.() -> Unit = { dismiss() }) {
        builder.setPositiveButton(title) { dialog, _ -> dialog.callback() }
    }

    fun negativeButton(title: CharSequence, callback: DialogInterface.() -> Unit = { dismiss() }) {
        builder.setNegativeButton(title) { dialog, _ -> dialog.callback() }
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    fun show(): AlertDialogBuilder {
        dialog = builder.create().apply { show() }
        return this
    }
}
