/*
 * Shows a help screen with a tappable website link and, on first creation, reveals its content
 * with a circular animation. onCreate hides the root layout and waits for a global layout pass,
 * because its width and height are zero until it is measured. The listener then calls
 * circularRevealActivity on releases above Lollipop or just shows the layout, and removes itself
 * so it fires only once. The Up button closes the screen.
 */
package com.taltador.ui

import android.annotation.TargetApi
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewTreeObserver
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.taltador.callforwarding.R

import kotlin.math.max

class Help : AppCompatActivity() {
    lateinit var rootLayout: RelativeLayout
    lateinit var website: AppCompatTextView
    /**
     * Grows a circle from the layout's centre to a radius equal to its larger side, over 1000 ms;
     * for a 1080 by 1920 layout that is centre (540, 960) and radius 1920, which covers every
     * corner.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun circularRevealActivity() {
        val cx: Int = rootLayout.width / 2
        val cy: Int = rootLayout.height / 2
        val finalRadius = max(rootLayout.width, rootLayout.height).toFloat()

        // create the animator for this view (the start radius is zero)
        val circularReveal = ViewAnimationUtils.createCircularReveal(
                rootLayout, cx, cy, 0f, finalRadius)
        circularReveal.duration = 1000
        // make the view visible and start the animation
        rootLayout.visibility = View.VISIBLE
        circularReveal.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move)
        setContentView(R.layout.help)
        rootLayout = findViewById(R.id.rootLayout)
        val toolbar: Toolbar = findViewById(R.id.toolbar_actionbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = "HELP"
            actionBar.setDisplayHomeAsUpEnabled(true) // Show the Up button in the action bar.
        }
        website = findViewById(R.id.aboutuswebsite)
        website.isClickable = true
        // LinkMovementMethod lets a tap on the link inside the HTML text open it.
        website.movementMethod = LinkMovementMethod.getInstance()
        val text = Html.fromHtml("<a href='http://www.appworks.example'> Appworks </a>")
        website.text = text
        // A restored instance skips the hide and reveal, so after a rotation the content appears
        // at once.
        if (savedInstanceState == null) {
            rootLayout.visibility = View.INVISIBLE
            val viewTreeObserver = rootLayout.viewTreeObserver
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                            circularRevealActivity()
                        } else {
                            rootLayout.visibility = View.VISIBLE
                        }
                        rootLayout.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                })
            }
        }
    }

    /**
     * Up finishes the activity, but the super call still decides the return value.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(menuItem)
    }
}
