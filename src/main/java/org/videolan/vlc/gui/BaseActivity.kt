package org.videolan.vlc.gui

import android.app.Activity

/** The base of the app's screens. */
open class BaseActivity : Activity()
