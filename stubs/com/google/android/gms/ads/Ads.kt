/*
 * Stand-in for Google Mobile Ads (play-services-ads), which is not served here. No ad service is
 * reached: a loaded AdView shows a plain placeholder banner with the word "Ad".
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    var initialized = false
        private set
    var configuration: RequestConfiguration? = null
        private set

    /**
     * The listener runs at once and gets no status, whereas the real MobileAds.initialize reports
     * an InitializationStatus to its listener when done.
     */
    fun initialize(context: Context, listener: () -> Unit) {
        initialized = true
        listener()
    }

    fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {
        configuration = requestConfiguration
    }
}

class RequestConfiguration(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = emptyList<String>()

        fun setTestDeviceIds(testDeviceIds: List<String>) = apply { this.testDeviceIds = testDeviceIds }

        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    var paused = false
        private set

    init {
        gravity = Gravity.CENTER
    }

    fun loadAd(request: AdRequest) {
        text = "Ad"
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.YELLOW)
    }

    fun resume() {
        paused = false
    }

    fun pause() {
        paused = true
    }

    /** Releases the banner. */
    fun destroy() {
        text = ""
        background = null
    }
}
