/*
 * Shows YouTube pages in a web view with a search field, and hands each watch page off to a
 * separate stream screen instead of playing it in place. onCreate sets up ads for non-premium
 * users and configures the web view. It wires the search button, the keyboard Go action and
 * pull-to-refresh to one load rule: the home page when the field is empty, otherwise the results
 * for the encoded text. The progress callback spots a watch URL, stores it in preferences, sets
 * loaded_youtube_url to not_yet and starts SecondaryActivity. onResume hides the loading overlay
 * again once that flag reads loaded. The page start, error and finish callbacks switch the cache
 * mode, the view's visibility and the refresh spinner according to connectivity.
 */
package org.videolan.YouTube

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.material.textfield.TextInputEditText
import com.ibsoft.power_player.R
import com.simplemobiletools.commons.dialogs.Premium_dialog
import com.simplemobiletools.commons.extensions.baseConfig

import java.net.URLEncoder

import kotlinx.android.synthetic.main.youtube_activity_main.*

import org.videolan.vlc.gui.BaseActivity
import org.videolan.vlc.gui.SecondaryActivity
import org.videolan.vlc.gui.helpers.UiTools
import org.videolan.vlc.gui.network.KeyboardListener

/**
 * Implementing the web view's listener sends page start, error, finish, download and external-page
 * events to the callbacks below; KeyboardListener supplies the no-argument hideKeyboard.
 */
class MainActivity : BaseActivity(), AdvancedWebView.Listener, KeyboardListener {

    /**
     * Set to this in onCreate and used as the context for preferences and for the stream-screen
     * intent.
     */
    private var activity: Activity? = null
    private var textInputEditText: TextInputEditText? = null
    private var cancel: Button? = null
    private var mWebView: AdvancedWebView? = null
    private var search_key1: RelativeLayout? = null
    private var exit_key1: RelativeLayout? = null
    /**
     * Re-read from the field just before every load, so it always matches what was searched last.
     */
    private var search_text_input: String? = null

    /**
     * A seek bar used as the page-load progress bar, fed the 0 to 100 progress from the chrome
     * client.
     */
    private var timelin_webview: SeekBar? = null
    private var runnable: Runnable? = null

    /**
     * Assigned in onCreate before any listener that touches it is registered.
     */
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    var loading_rel: RelativeLayout? = null


    private val handler = Handler()

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        activity = this
        setContentView(R.layout.youtube_activity_main)


        // Premium users get no ad container and no trial counting.
        if (baseConfig.premium_version) {
            ad_visibility_lay.visibility = View.GONE
        } else {

            val mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            // Per-device open counter for non-premium users. At 0 the dialog is shown with 1 and
            // the counter becomes 1. From 1 to 20 it only counts up, so 20 becomes 21. From 21 on,
            // the dialog is shown with 2 on every opening and the counter stays put.
            val YouTube_video_trial_times = mPrefs.getInt("YouTube_video_trial_times", 0)

            if (YouTube_video_trial_times == 0) {

                Premium_dialog(this, 1)
                val editor: SharedPreferences.Editor = mPrefs.edit()
                editor.putInt("YouTube_video_trial_times", YouTube_video_trial_times + 1)
                editor.apply()

            } else if (YouTube_video_trial_times < 21) {

                val editor: SharedPreferences.Editor = mPrefs.edit()
                editor.putInt("YouTube_video_trial_times", YouTube_video_trial_times + 1)
                editor.apply()

            } else if (YouTube_video_trial_times > 20) {

                Premium_dialog(this, 2)
            }

            ad_visibility_lay.visibility = View.VISIBLE

            // The SDK is initialized before any ad request is built or loaded.
            MobileAds.initialize(this) {}

            // The listed ID is registered as a test device before the request below, so the
            // configuration covers that load.
            val testDeviceIds = listOf("ABCDEF012345")
            val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
            MobileAds.setRequestConfiguration(configuration)

            val adRequest = AdRequest.Builder().build()
            ad_view.loadAd(adRequest)
        }

        cancel = findViewById(R.id.cancel)
        loading_rel = findViewById(R.id.loading_rel)
        textInputEditText = findViewById(R.id.text_input)
        exit_key1 = findViewById(R.id.exit_key1)
        search_key1 = findViewById(R.id.search_key1)

        swipeRefreshLayout = findViewById<View>(R.id.swipeLayout1) as SwipeRefreshLayout
        timelin_webview = findViewById(R.id.timelin_webview)

        val mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor: SharedPreferences.Editor = mPrefs.edit()
        // Clears any hand-off flag left over, so onResume will hide the overlay unless a new
        // hand-off starts.
        editor.putString("loaded_youtube_url", "loaded")
        editor.apply()

        mWebView = findViewById(R.id.webview)
        // Routes the view's page events to this activity's listener callbacks.
        mWebView!!.setListener(activity, this)
        mWebView!!.setGeolocationEnabled(false)
        mWebView!!.setMixedContentAllowed(false)
        mWebView!!.setCookiesEnabled(true)
        mWebView!!.setThirdPartyCookiesEnabled(true)
        // 5 * 1024 * 1024 gives a 5,242,880-byte app cache, kept in the app's cache directory.
        mWebView!!.settings.setAppCacheMaxSize(5L * 1024 * 1024)
        mWebView!!.settings.setAppCachePath(applicationContext.cacheDir.absolutePath)
        mWebView!!.settings.setAllowFileAccess(true)
        mWebView!!.settings.setAppCacheEnabled(true)
        mWebView!!.settings.setJavaScriptEnabled(true)
        mWebView!!.settings.setCacheMode(WebSettings.LOAD_DEFAULT)

        mWebView!!.webViewClient = object : WebViewClient() {}

        mWebView!!.webChromeClient = object : WebChromeClient() {}

        // This chrome client is the one in effect. Besides the progress UI, it checks the current
        // URL on every progress step.
        mWebView!!.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, progress: Int) {
                this@MainActivity.setTitle("Loading...")
                // Window progress runs from 0 to 10000, so a page at 50 percent reports 5000.
                this@MainActivity.setProgress(progress * 100);
                timelin_webview!!.progress = progress
                timelin_webview!!.visibility = View.VISIBLE
                swipeRefreshLayout.isRefreshing = true
                if (progress == 100) {
                    timelin_webview!!.visibility = View.INVISIBLE
                    swipeRefreshLayout.isRefreshing = false
                }


                // Reading the URL on each progress step catches watch pages reached by redirects
                // or in-page navigation, not only by fresh loads.
                val url: String = view.url!!
                // The overlay is up while a hand-off is under way, so later steps start no second one.
                if (url.contains("youtube.com/watch") && isConnectingToInternet(applicationContext) && loading_rel!!.visibility != View.VISIBLE) {

                    // Hand watch pages over to the stream screen instead of playing them here
                    loading_rel!!.visibility = View.VISIBLE
                    // Stepping back keeps the view off the watch URL, which would otherwise set
                    // off another hand-off on its next progress step.
                    if (mWebView!!.canGoBack()) {
                        mWebView!!.goBack()
                    }
                    val mPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
                    val editor: SharedPreferences.Editor = mPrefs.edit()
                    // The URL reaches the stream screen through preferences. The intent itself
                    // carries only the fragment name.
                    editor.putString("youtube_url", url)
                    editor.putString("loaded_youtube_url", "not_yet")
                    editor.apply()
                    val intent = Intent(activity, SecondaryActivity::class.java)
                    intent.putExtra("fragment", "streams_youtube")
                    // Request code 3; onActivityResult passes the result on to the web view as
                    // well.
                    startActivityForResult(intent, 3)
                    // Returning here skips the offline branch below for this step.
                    return
                }

                // With no connection a watch page is backed out of with a warning, and no overlay
                // or hand-off starts.
                if (url.contains("youtube.com/watch") && !isConnectingToInternet(applicationContext)) {
                    if (mWebView!!.canGoBack()) {
                        mWebView!!.goBack()
                    }
                    Toast.makeText(this@MainActivity, "Connection down!", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Cancel only hides the overlay. That also re-arms the watch-page check above, which needs
        // the overlay hidden.
        cancel!!.setOnClickListener { loading_rel!!.visibility = View.INVISIBLE }
        loading_rel!!.isDrawingCacheEnabled = true
        // Keep touches on the loading overlay from reaching the page below
        loading_rel!!.setOnTouchListener { _, _ -> true }


        // The header is added before every load path, here and in each listener below.
        mWebView!!.addHttpHeader("X-Requested-With", "")
        // The field is read at startup, so an empty field loads the home page.
        search_text_input = textInputEditText!!.text.toString()
        mWebView!!.addHttpHeader("X-Requested-With", "")

        if (search_text_input == "") {
            mWebView!!.loadUrl("https://youtube.com/")
        } else {
            // Spaces become plus signs, so a search for cats and dogs loads SEARCH_URL plus
            // cats+and+dogs.
            mWebView!!.loadUrl(SEARCH_URL + URLEncoder.encode(search_text_input!!, "UTF-8"))
        }
        swipeRefreshLayout.isRefreshing = true

        // The refresh listener and colour are attached only if the layout is found again by its
        // ID.
        val v = findViewById<SwipeRefreshLayout>(R.id.swipeLayout1)
        if (v != null) {
            swipeRefreshLayout = v

            swipeRefreshLayout.setColorSchemeResources(R.color.orange700)

            swipeRefreshLayout.setOnRefreshListener {
                // Reload the search results, or the home page when the search field is empty.
                search_text_input = textInputEditText!!.text.toString()
                mWebView!!.addHttpHeader("X-Requested-With", "")

                if (search_text_input == "") {
                    mWebView!!.loadUrl("https://youtube.com/")
                } else {
                    mWebView!!.loadUrl(SEARCH_URL + URLEncoder.encode(search_text_input!!, "UTF-8"))
                }
            }
        }

        exit_key1!!.setOnClickListener { finish() }

        search_key1!!.setOnClickListener {
            search_text_input = textInputEditText!!.text.toString()
            mWebView!!.addHttpHeader("X-Requested-With", "")

            if (search_text_input == "") {
                mWebView!!.loadUrl("https://youtube.com/")
            } else {
                mWebView!!.loadUrl(SEARCH_URL + URLEncoder.encode(search_text_input!!, "UTF-8"))
            }
            // Closes the soft keyboard through the search field once the load has been issued.
            hideKeyboard()
        }


        textInputEditText!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Go action loads. Returning false leaves the editor's own handling of
                // the action in place.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    search_text_input = textInputEditText!!.text.toString()
                    mWebView!!.addHttpHeader("X-Requested-With", "")

                    if (search_text_input == "") {
                        mWebView!!.loadUrl("https://youtube.com/")
                    } else {
                        mWebView!!.loadUrl(SEARCH_URL + URLEncoder.encode(search_text_input!!, "UTF-8"))
                    }

                    hideKeyboard()
                }

                return false
            }
        })


        // Offline at startup: the load above is still issued, but the spinner started with it is
        // stopped and a toast is shown.
        if (!isConnectingToInternet(applicationContext)) {
            Toast.makeText(this, "Connection down!", Toast.LENGTH_SHORT).show()
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * When nothing has focus, a new blank View stands in, so the call always has a view to take a
     * window token from.
     */
    fun hideKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken, 0)
    }

    /**
     * The KeyboardListener version; it hides the keyboard through the search field rather than the
     * focused view.
     */
    override fun hideKeyboard() {
        UiTools.setKeyboardVisibility(textInputEditText, false)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Every result, including request code 3 from the stream screen, is also passed to the web
        // view.
        mWebView!!.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Download requests from the page are ignored.
     */
    override fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long, contentDisposition: String?, userAgent: String?) {

    }

    /**
     * External page requests are ignored.
     */
    override fun onExternalPageRequest(url: String?) {

    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {

        // A false return from the web view's handler means it used the press itself. Only true
        // lets back go on to close the overlay or leave the screen.
        if (!mWebView!!.onBackPressed()) {
            return
        }

        if (loading_rel!!.visibility == View.VISIBLE) {

            loading_rel!!.visibility = View.INVISIBLE

        } else {

            super.onBackPressed()
        }
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        if (!isConnectingToInternet(applicationContext)) {
            // Offline loads switch to cache-first; the next online load sets LOAD_DEFAULT again.
            mWebView!!.settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK)
            // Hidden until onPageFinished shows it again, so an offline load never shows a
            // half-drawn page.
            mWebView!!.visibility = View.INVISIBLE
        } else {
            mWebView!!.settings.setCacheMode(WebSettings.LOAD_DEFAULT)
        }
    }

    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {

        if (!isConnectingToInternet(applicationContext)) {
            Toast.makeText(this, "Connection down!", Toast.LENGTH_SHORT).show()
        }
        // The view is hidden on any error, but the toast appears only when offline; a later
        // onPageFinished can show the view again.
        mWebView!!.visibility = View.INVISIBLE
    }

    override fun onPageFinished(url: String?) {
        mWebView!!.visibility = View.VISIBLE
        // Ends the spinner that each load and each progress step switch on.
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Scans every network the manager lists and returns true on the first one that is CONNECTED.
     * It returns false when none are listed or none are connected.
     */
    fun isConnectingToInternet(_context: Context): Boolean {
        val connectivity = _context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivity != null) {
            val info = connectivity.allNetworkInfo
            if (info != null) for (i in info.indices) if (info[i].state == NetworkInfo.State.CONNECTED) {
                return true
            }
        }
        return false
    }


    override fun onResume() {
        super.onResume()

        if (baseConfig.premium_version) {
            ad_visibility_lay.visibility = View.GONE
        } else {
            ad_visibility_lay.visibility = View.VISIBLE
            if (ad_view != null) {
                ad_view.resume()
            }
        }

        // The web view resumes along with the activity, matching the onPause call below.
        mWebView!!.onResume()
        val mPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // The default value differs from loaded, so a missing key leaves the overlay as it is.
        // After a hand-off this reads not_yet, and the overlay stays up until something writes
        // loaded again.
        val loaded_youtube_url = mPrefs.getString("loaded_youtube_url", "loaded_youtube_url")
        if (loaded_youtube_url == "loaded") {
            loading_rel!!.visibility = View.INVISIBLE
        }
    }

    override fun onPause() {
        // Ads are paused only when they were shown, which is the non-premium case.
        if (!baseConfig.premium_version && ad_view != null) {
            ad_view.pause()
        }
        // The web view is paused before super.onPause, mirroring the order in onResume.
        mWebView!!.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        if (!baseConfig.premium_version && ad_view != null) {
            ad_view.destroy()
        }
        mWebView!!.onDestroy()
        val mPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor: SharedPreferences.Editor = mPrefs.edit()
        // Resets the flag, so the next launch does not start with a stale not_yet.
        editor.putString("loaded_youtube_url", "loaded")
        editor.apply()

        super.onDestroy()
    }

    private fun stopVideo() {
    }

    companion object {
        /**
         * The encoded search text is appended straight after the equals sign.
         */
        private const val SEARCH_URL = "https://m.youtube.com/results?search_query="
    }
}
