/*
 * Runs once per process before any activity: it starts analytics, loads country data, swaps the
 * MONOSPACE font family for Exo.ttf, and sets up ads. The pro test checks a fixed literal that
 * holds no "pro", so the ad branch is the one that runs.
 */
package com.taltador.application

import android.app.Application

import com.blongho.country_data.World
import com.taltador.callforwarding.R
import com.taltador.utils.FontsOverride
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.lazygeniouz.aoa.AppOpenManager
import com.lazygeniouz.aoa.Configs
import com.lazygeniouz.aoa.idelay.DelayType
import com.lazygeniouz.aoa.idelay.InitialDelay

class CallForwardApplication : Application() {
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    override fun onCreate() {
        super.onCreate()
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        World.init(this)
        FontsOverride.setDefaultFont(this, "MONOSPACE", "Exo.ttf")
        if ("com.taltador.callforwarding".contains("pro")) {
            //init not allowed
        } else {
            // App-open ads are held back for four hours and reuse the interstitial ad unit id.
            val initialDelay = InitialDelay(4, DelayType.HOUR)
            val id = getString(R.string.interstitial_ad_unit_id)
            AppOpenManager.loadAppOpenAds(this, Configs(initialDelay, id))
            MobileAds.initialize(this) { }
        }
    }

    companion object {
        var continent: String = ""
    }
}
