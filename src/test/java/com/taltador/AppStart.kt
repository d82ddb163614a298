package com.taltador

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.android.material.tabs.TabLayout
import com.taltador.callforwarding.R
import com.taltador.ui.ScrollingActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The README's start: starts the app as the manifest names it (its Application and launcher
 * activity), prints what the main screen shows and writes it to target/main-screen.png.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(ScrollingActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        println("Toolbar: " + activity.supportActionBar?.title)
        println("Tabs: " + (0 until tabs.tabCount).map { tabs.getTabAt(it)?.text })
        ShadowLog.getLogsForTag("FirebaseAnalytics").forEach { println("Analytics: " + it.msg) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/main-screen.png")
    }
}
