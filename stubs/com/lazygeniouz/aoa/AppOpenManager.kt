// Stand-in for the app-open ads helper (com.lazygeniouz.aoa), which the registry does not serve.
// It keeps the configuration and shows nothing: there is no ad network here.
package com.lazygeniouz.aoa

import android.app.Application
import com.lazygeniouz.aoa.idelay.InitialDelay

class Configs(val initialDelay: InitialDelay, val adUnitId: String)

object AppOpenManager {
    fun loadAppOpenAds(application: Application, configs: Configs) {}
}
