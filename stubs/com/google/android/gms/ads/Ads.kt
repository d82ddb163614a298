// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which the registry does not serve.
// There is no ad network here: every load reports failure, so no ad ever shows.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

object MobileAds {
    fun initialize(context: Context, listener: () -> Unit) = listener()
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

/** A banner's place in a layout; it stays empty. */
class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var adListener: AdListener? = null

    /** Reports the failure once the view runs, like a real load that comes back later. */
    fun loadAd(request: AdRequest) {
        post { adListener?.onAdFailedToLoad(LoadAdError("No ad network in this stand-in")) }
    }

    fun pause() {}
    fun resume() {}
    fun destroy() {}
}
