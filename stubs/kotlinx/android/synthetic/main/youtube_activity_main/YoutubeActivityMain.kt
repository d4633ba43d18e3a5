/* Stand-in for the Kotlin Android Extensions views of layout youtube_activity_main, a compiler plugin that Kotlin 2 refuses. */
package kotlinx.android.synthetic.main.youtube_activity_main

import android.app.Activity
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdView
import com.ibsoft.power_player.R

/**
 * Looks the view up on every access and throws if it is absent, whereas the plugin caches found
 * views.
 */
val Activity.ad_visibility_lay: RelativeLayout
    get() = findViewById(R.id.ad_visibility_lay)!!

val Activity.ad_view: AdView
    get() = findViewById(R.id.ad_view)!!
