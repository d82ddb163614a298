// Stand-in for the app-open ads helper's delay settings (com.lazygeniouz.aoa.idelay), which the
// registry does not serve.
package com.lazygeniouz.aoa.idelay

enum class DelayType { HOUR }

class InitialDelay(val count: Int, val delayType: DelayType)
