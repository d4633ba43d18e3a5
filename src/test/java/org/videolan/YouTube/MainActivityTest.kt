/*
 * Drives MainActivity under Robolectric and checks page loading, search, refresh, progress,
 * premium dialogs, ads, the overlay, back handling and the hand-off of watch pages to
 * SecondaryActivity. The activity is set up lazily on first use of activity, page or a view
 * getter, so anything a test does before that, such as going offline or writing preferences, is in
 * place when startup runs. Page events are fed by calling the clients recorded on the web view's
 * shadow directly, and loads are read back from that shadow. Preference keys in the asserts are
 * the ones MainActivity reads and writes.
 */
package org.videolan.YouTube

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.preference.PreferenceManager
import android.view.*
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.*
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.ads.MobileAds
import com.ibsoft.power_player.R
import kotlinx.android.synthetic.main.youtube_activity_main.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import org.videolan.vlc.gui.SecondaryActivity

private const val HOME = "https://youtube.com/"
/**
 * Search prefix; the query is appended with spaces as plus signs, so "cats dogs" becomes
 * cats+dogs.
 */
private const val RESULTS = "https://m.youtube.com/results?search_query="
private const val WATCH = "https://m.youtube.com/watch?v=abc"
/**
 * Preference key holding the launch count that decides which premium dialog shows.
 */
private const val TRIALS = "YouTube_video_trial_times"

/**
 * The shadow applies to every WebView built in these tests, so the activity's AdvancedWebView gets
 * it and page can be extracted from it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.ResultShadowWebView::class])
class MainActivityTest {

    /** Records the last request code whose result reaches the web view. */
    @Implements(WebView::class)
    class ResultShadowWebView : ShadowWebView() {
        /**
         * Request code of the last result passed to this shadow; 0 until one arrives.
         */
        var requestCode = 0

        @Implementation
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            this.requestCode = requestCode
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val keyboard = app.getSystemService(InputMethodManager::class.java)!!
    /**
     * One controller per test; setup() runs create, start and resume together.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity by lazy { controller.setup().get() }
    /**
     * Cached shadow of the activity's web view, used to read loads and headers and to reach the
     * clients the activity installed.
     */
    private val page by lazy { Shadow.extract<ResultShadowWebView>(activity.findViewById(R.id.webview)) }
    /**
     * These getters call findViewById on each access; the !! fails the test at once if the layout
     * lacks the id.
     */
    private val web get() = activity.findViewById<AdvancedWebView>(R.id.webview)!!
    private val swipe get() = activity.findViewById<SwipeRefreshLayout>(R.id.swipeLayout1)!!
    private val overlay get() = activity.findViewById<View>(R.id.loading_rel)!!
    private val input get() = activity.findViewById<EditText>(R.id.text_input)!!
    /**
     * Message of the newest alert dialog, or null when none has been shown since the last reset.
     */
    private val dialogMessage get() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() }

    /**
     * Marks every network the ConnectivityManager reports as disconnected; it never touches the
     * activity, so calling it before first using activity makes startup run offline.
     */
    private fun offline() = app.getSystemService(ConnectivityManager::class.java)!!.allNetworkInfo
        .forEach { shadowOf(it).setConnectionStatus(NetworkInfo.State.DISCONNECTED) }

    private fun click(id: Int) = activity.findViewById<View>(id)!!.performClick()

    /**
     * commit writes at once, so the next activity start already reads the new value.
     */
    private fun setPremium(premium: Boolean) = prefs.edit().putBoolean("premium_version", premium).commit()

    @Test
    fun startLoadsHomeWithHeader() {
        assertEquals(HOME, page.lastLoadedUrl)
        // Exactly one extra header must reach the load: X-Requested-With with an empty value.
        assertEquals(mapOf("X-Requested-With" to ""), page.lastAdditionalHttpHeaders)
        assertTrue(swipe.isRefreshing)
        assertEquals("loaded", prefs.getString("loaded_youtube_url", null))
    }

    @Test
    fun startOfflineToastsAndStopsSpinner() {
        // Called before the first access to swipe, so the activity starts with no connection.
        offline()
        assertFalse(swipe.isRefreshing)
        assertEquals("Connection down!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun trialCountShowsPremiumDialogs() {
        // Each call builds and sets up a new MainActivity, so each counts as one more launch.
        val start = { Robolectric.buildActivity(MainActivity::class.java).setup() }
        val trials = { prefs.getInt(TRIALS, -1) }
        start()
        // First launch: the count goes from absent to 1 and the type 1 dialog offers premium.
        assertEquals(1, trials())
        assertEquals("Go premium for no ads.", dialogMessage)
        ShadowAlertDialog.reset()
        // From 20, the next launch counts 21 and shows nothing; a launch at 21 leaves the count at
        // 21 and shows the trial-over dialog, so counting stops at 21.
        prefs.edit().putInt(TRIALS, 20).commit()
        start()
        assertEquals(21, trials())
        assertNull(dialogMessage)
        start()
        assertEquals(21, trials())
        assertTrue(dialogMessage!!.startsWith("The trial is over"))
        ShadowAlertDialog.reset()
        setPremium(true)
        // A premium user's launches leave the count at 0 and show no dialog.
        prefs.edit().putInt(TRIALS, 0).commit()
        start()
        assertEquals(0, trials())
        assertNull(dialogMessage)
    }

    @Test
    fun bannerFollowsScreenUnlessPremium() {
        assertEquals(View.VISIBLE, activity.ad_visibility_lay.visibility)
        // MobileAds keeps what the activity passed it, so this checks that startup initialized ads
        // and set exactly one test device id.
        assertTrue(MobileAds.initialized)
        assertEquals(listOf("ABCDEF012345"), MobileAds.configuration!!.testDeviceIds)
        assertEquals("Ad", activity.ad_view.text.toString())
        // AdView.paused follows the last pause or resume the activity forwarded to it.
        controller.pause()
        assertTrue(activity.ad_view.paused)
        // Turning premium on while paused hides the banner on the next resume, and an activity
        // started as premium never loads one, so its text stays empty.
        setPremium(true)
        controller.resume()
        assertEquals(View.GONE, activity.ad_visibility_lay.visibility)
        val premium = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, premium.ad_visibility_lay.visibility)
        assertEquals("", premium.ad_view.text.toString())
        setPremium(false)
        controller.pause().resume()
        assertFalse(activity.ad_view.paused)
        // Destroying the activity reaches the AdView, which then shows no text.
        controller.pause().stop().destroy()
        assertEquals("", activity.ad_view.text.toString())
    }

    @Test
    fun searchByKeyAndGoHidesKeyboard() {
        input.setText("cats dogs")
        keyboard.showSoftInput(input, 0)
        // Searching also hides a keyboard that was shown for the box.
        click(R.id.search_key1)
        assertEquals(RESULTS + "cats+dogs", page.lastLoadedUrl)
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        // GO with an empty box loads the home page.
        input.setText("")
        input.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals(HOME, page.lastLoadedUrl)
        input.setText("cats")
        // DONE is not taken as a search: the last load stays the home page.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(HOME, page.lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloads() {
        // The refresh listener has no public getter, so it is read from SwipeRefreshLayout's
        // private mListener field; a rename of that field in the library breaks this test.
        val refresh = ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener")
        input.setText("cats dogs")
        // Refresh repeats the search for the box text, or loads home when the box is empty.
        refresh.onRefresh()
        assertEquals(RESULTS + "cats+dogs", page.lastLoadedUrl)
        input.setText("")
        refresh.onRefresh()
        assertEquals(HOME, page.lastLoadedUrl)
    }

    @Test
    fun pageProgressShowsBarUntilDone() {
        val bar = activity.findViewById<SeekBar>(R.id.timelin_webview)!!
        // Clears the spinner left on by startup, so the test can see progress turn it back on.
        swipe.isRefreshing = false
        // Below 100 the title reads Loading..., the bar shows the value and the spinner runs; at
        // 100 the bar is hidden and the spinner stops.
        page.webChromeClient.onProgressChanged(web, 45)
        assertEquals("Loading...", activity.title)
        assertEquals(45, bar.progress)
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue(swipe.isRefreshing)
        page.webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.INVISIBLE, bar.visibility)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun watchPageGoesToStreamScreenOnlyWhenOnline() {
        // History HOME then WATCH with WATCH loaded: progress 10 shows the overlay, goes back
        // once, saves the watch URL and sets loaded_youtube_url to not_yet.
        page.pushEntryToHistory(HOME)
        page.pushEntryToHistory(WATCH)
        web.loadUrl(WATCH)
        page.webChromeClient.onProgressChanged(web, 10)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(1, page.goBackInvocations)
        assertEquals(WATCH, prefs.getString("youtube_url", null))
        assertEquals("not_yet", prefs.getString("loaded_youtube_url", null))
        // With WATCH current again and the flag still not_yet, progress 20 starts exactly one
        // activity for result, request code 3, fragment streams_youtube.
        page.pushEntryToHistory(WATCH)
        page.webChromeClient.onProgressChanged(web, 20)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(3, started.requestCode)
        assertEquals("streams_youtube", started.intent.getStringExtra("fragment"))
        // Started with that intent, SecondaryActivity shows the watch URL saved in preferences.
        val stream = Robolectric.buildActivity(SecondaryActivity::class.java, started.intent).setup().get()
        assertEquals(WATCH, (stream.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text)

        // The result comes back to the web view, whose shadow records request code 3; with the
        // flag still not_yet, resuming keeps the overlay shown.
        shadowOf(activity).receiveResult(started.intent, 0, null)
        assertEquals(3, page.requestCode)
        controller.pause().resume()
        assertEquals(View.VISIBLE, overlay.visibility)

        // Offline, a watch page still goes back, making two calls, but toasts instead of starting
        // the stream screen.
        offline()
        page.pushEntryToHistory(WATCH)
        page.webChromeClient.onProgressChanged(web, 10)
        assertEquals(2, page.goBackInvocations)
        assertEquals("Connection down!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun overlayCancelTouchesAndResumeFlag() {
        overlay.visibility = View.VISIBLE
        // The visible overlay consumes touches, so they do not reach the page beneath it.
        assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)))
        click(R.id.cancel)
        assertEquals(View.INVISIBLE, overlay.visibility)
        overlay.visibility = View.VISIBLE
        // With the flag loaded, as startup left it, resuming hides the overlay.
        controller.pause().resume()
        assertEquals(View.INVISIBLE, overlay.visibility)
        prefs.edit().putString("loaded_youtube_url", "not_yet").commit()
        // Destroying turns a pending not_yet back into loaded.
        controller.pause().stop().destroy()
        assertEquals("loaded", prefs.getString("loaded_youtube_url", null))
    }

    @Test
    fun backGoesBackThenHidesOverlayThenCloses() {
        page.pushEntryToHistory(HOME)
        page.pushEntryToHistory(WATCH)
        overlay.visibility = View.VISIBLE
        // Back first goes back in web history while it can and leaves the overlay; with no history
        // left it hides a visible overlay; only the third press finishes the activity.
        activity.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertEquals(View.VISIBLE, overlay.visibility)
        activity.onBackPressed()
        assertEquals(View.INVISIBLE, overlay.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Suppress("DEPRECATION")
    @Test
    fun pageEventsReachScreenAfterItsOwnClient() {
        offline()
        // page.webViewClient is the client AdvancedWebView installed in its constructor, so each
        // call goes to the listener first and then to the activity's own client. Offline, a start
        // switches to cache-first and hides the page, a finish shows it and stops the spinner, and
        // an error hides it again and toasts.
        page.webViewClient.onPageStarted(web, HOME, null)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.settings.cacheMode)
        assertEquals(View.INVISIBLE, web.visibility)
        page.webViewClient.onPageFinished(web, HOME)
        assertEquals(View.VISIBLE, web.visibility)
        assertFalse(swipe.isRefreshing)
        page.webViewClient.onReceivedError(web, -2, "down", HOME)
        assertEquals(View.INVISIBLE, web.visibility)
        assertEquals("Connection down!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exitKeyCloses() {
        click(R.id.exit_key1)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun connectivityAndKeyboardHelpers() {
        // isConnectingToInternet reads the same network states that offline() changes.
        assertTrue(activity.isConnectingToInternet(app))
        keyboard.showSoftInput(web, 0)
        activity.hideKeyboard(activity)
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        offline()
        assertFalse(activity.isConnectingToInternet(app))
    }
}
