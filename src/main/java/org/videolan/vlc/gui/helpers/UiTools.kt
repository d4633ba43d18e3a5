/*
 * Toggles the soft keyboard through InputMethodManager: showing targets the view itself, while
 * hiding needs only its window token, so any view in the window can hide it.
 */
package org.videolan.vlc.gui.helpers

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object UiTools {

    /** Shows or hides the soft keyboard for [v]. */
    fun setKeyboardVisibility(v: View?, show: Boolean) {
        // A null view does nothing.
        if (v == null) return
        val inputMethodManager = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (show) {
            inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
        } else {
            inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }
}
