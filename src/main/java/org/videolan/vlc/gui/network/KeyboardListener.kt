/*
 * Lets shared code ask a screen to hide its keyboard.
 */
package org.videolan.vlc.gui.network

/** A screen with a search field whose soft keyboard can be hidden. */
interface KeyboardListener {
    fun hideKeyboard()
}
