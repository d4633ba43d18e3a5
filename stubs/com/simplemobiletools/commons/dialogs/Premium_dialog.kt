/*
 * Stand-in for the purchase dialog: a plain dialog that offers premium at first launch (type 1) or
 * says the trial is over (type 2). No billing is reached and it never grants premium.
 */
package com.simplemobiletools.commons.dialogs

import android.app.Activity
import android.app.AlertDialog

class Premium_dialog(activity: Activity, type: Int) {
    init {
        AlertDialog.Builder(activity)
            .setTitle("Premium")
            .setMessage(if (type == 1) "Go premium for no ads." else "The trial is over. Go premium to go on without ads.")
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
