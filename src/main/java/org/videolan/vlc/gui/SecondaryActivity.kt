/*
 * Reads the link from the app's default preferences, not from the intent, so it shows whatever was
 * last saved there.
 */
package org.videolan.vlc.gui

import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.TextView

/**
 * Hosts the screen named by the "fragment" extra. "streams_youtube" is the stream screen for the
 * link stored under "youtube_url". It stands in for the player: playing the stream needs the video
 * site's servers and a player, which are not here, so the screen shows the link it was handed.
 */
class SecondaryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getStringExtra("fragment") == "streams_youtube") {
            // An absent key gives an empty link, so the screen is then blank; any other fragment
            // value sets no content at all.
            val link = PreferenceManager.getDefaultSharedPreferences(this).getString("youtube_url", "")
            setContentView(TextView(this).apply { text = link })
        }
    }
}
