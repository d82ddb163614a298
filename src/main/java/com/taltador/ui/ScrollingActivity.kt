/*
 * Hosts the main screen: a ViewPager of five fragments with tabs, a banner ad, and a floating
 * button that leads to Help. Analytics is created first in onCreate because the tab setup logs the
 * visible tab straight away. An interstitial is loaded in onCreate and again in onResume whenever
 * none is held; the button shows it if present, and Help then opens from its dismiss or
 * show-failure callback, otherwise Help opens directly. Banner pause, resume and destroy follow
 * the activity lifecycle. The pro branches test a fixed literal that holds no "pro", so the ad
 * paths run.
 */
package com.taltador.ui

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.taltador.ui.fragment.AllCall
import com.taltador.ui.fragment.AllConditional
import com.taltador.ui.fragment.CallWaiting
import com.taltador.ui.fragment.NotAnswered
import com.taltador.ui.fragment.NotReachable
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics

import `in`.web2droid.callforwarding.R

import java.util.ArrayList

class ScrollingActivity : AppCompatActivity() {
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Null means no interstitial is ready; the load, show and resume paths all key on that.
     */
    var mInterstitialAd: InterstitialAd? = null
    /**
     * Used by both the floating button and the interstitial callbacks, so every route into Help
     * logs the same "Help Click" event.
     */
    private fun startHelp() {
        startActivity(Intent(this@ScrollingActivity, Help::class.java))
        val bundle = Bundle()
        bundle.putString("onClick", "Help Click")
        mFirebaseAnalytics?.logEvent("onClick", bundle)
    }

    /**
     * Read from the live ViewPager on each access rather than cached, so it reflects the page
     * shown when the analytics event is built.
     */
    private val currentTabPosition: Int
        get() {
            val viewPager = findViewById<ViewPager>(R.id.viewpager)
            return viewPager.currentItem
        }
    /**
     * TAB_TITLES is indexed by the pager position, so it must keep the same order and count as the
     * fragments added in setupViewPager; a sixth page would index past its five entries.
     */
    private val currentTabTitle: String
        get() {
            val viewPager = findViewById<ViewPager>(R.id.viewpager)
            return TAB_TITLES[viewPager.currentItem]
        }

    /**
     * Records the selected tab as a select_content event in Firebase.
     */
    private fun recordTabView() {
        val bundle = Bundle()
        // The position goes in as text, so the third tab logs ITEM_ID "2" with ITEM_NAME "Not
        // Reachable".
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + currentTabPosition)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, currentTabTitle)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Fragment")
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    /**
     * Loads asynchronously: mInterstitialAd keeps its value until a callback fires, then holds the
     * loaded ad, or null on failure.
     */
    private fun requestNewInterstitial() {
        val adRequest: AdRequest = AdRequest.Builder().build()
        InterstitialAd.load(this,
                getString(com.taltador.callforwarding.R.string.interstitial_ad_unit_id), adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        Log.d(TAG, loadAdError.message)
                        mInterstitialAd = null // Nullify the object on error
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        Log.d(TAG, "Ad was loaded.")
                        mInterstitialAd = interstitialAd
                        // The callback is attached as soon as the ad loads, before any button tap
                        // can show it.
                        setUpCallBack(interstitialAd)
                    }
                })
    }

    /**
     * Help opens either when the user dismisses the ad or when it fails to show, so a tap that
     * shows an ad still leads to Help; clearing the field on show leaves onResume to load a fresh
     * ad.
     */
    private fun setUpCallBack(interstitialAd: InterstitialAd) {
        interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "Ad was dismissed.")
                startHelp()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(TAG, "Ad failed to show.")
                startHelp()
            }

            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "Ad showed fullscreen content.")
                mInterstitialAd = null // null it so that its not shown again.
            }
        }
    }

    private fun setViewPagerTab() {
        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        setupViewPager(viewPager)
        val tabs = findViewById<TabLayout>(R.id.tabs)
        tabs.setupWithViewPager(viewPager)
        val typeface = Typeface.createFromAsset(assets,  "Exo.ttf")
        // Walks the TabLayout's internal view tree: its first child holds one view per tab, and
        // each TextView inside a tab gets the Exo typeface in bold. The casts assume these are
        // ViewGroups, and the walk must run after setupWithViewPager has built the tabs.
        val tabStrip = tabs.getChildAt(0) as ViewGroup
        val tabsCount = tabStrip.childCount
        for (j in 0 until tabsCount) {
            val tabViewChild = tabStrip.getChildAt(j) as ViewGroup
            val tabChildCount = tabViewChild.childCount
            for (i in 0 until tabChildCount) {
                val tabViewChildChild = tabViewChild.getChildAt(i)
                if (tabViewChildChild is TextView) {
                    //Put your font in assests folder
                    //assign name of the font here (Must be case sensitive)
                    tabViewChildChild.setTypeface(typeface, Typeface.BOLD)
                }
            }
        }
        // Logs each later page change; the direct call below logs the page shown at start.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                recordTabView()
            }
        })
        recordTabView()
    }

    /**
     * Titles here come from string resources and reach the tab labels through getPageTitle, while
     * analytics uses TAB_TITLES.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFrag(AllCall(), resources.getString(com.taltador.callforwarding.R.string.title_allcall))
        adapter.addFrag(NotAnswered(), resources.getString(com.taltador.callforwarding.R.string.title_notanswer))
        adapter.addFrag(NotReachable(), resources.getString(com.taltador.callforwarding.R.string.title_notreachable))
        adapter.addFrag(AllConditional(), resources.getString(com.taltador.callforwarding.R.string.title_allcond))
        adapter.addFrag(CallWaiting(), resources.getString(com.taltador.callforwarding.R.string.title_waiting))
        viewPager.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.taltador.callforwarding.R.layout.activity_scrolling)
        // This must be set before setViewPagerTab, whose recordTabView dereferences it with !!.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        if ("com.taltador.callforwarding".contains("pro")) {
            //pro
        } else {
            //non pro
            val adRequest: AdRequest = AdRequest.Builder().build()
            findViewById<AdView>(R.id.ad_view).loadAd(adRequest)
            // The banner is made visible only once onAdLoaded reports an ad.
            findViewById<AdView>(R.id.ad_view).adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    Log.e("Add Loaded", "Add has been Loaded")
                    findViewById<AdView>(R.id.ad_view).visibility = View.VISIBLE
                }
            }
            requestNewInterstitial() // iniit here
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        setViewPagerTab()
        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener {
            if ("com.taltador.callforwarding".contains("pro")) {
                val bundle = Bundle()
                bundle.putString("onAdLoaded", "Pro App")
                mFirebaseAnalytics?.logEvent("onAdLoaded", bundle)
            } else {
                // With an ad ready, the tap logs, shows the ad and returns early, so Help opens
                // from the content callback instead of the startHelp call at the end.
                if (mInterstitialAd != null) {
                    val bundle = Bundle()
                    bundle.putString("onAdLoaded", "InterstitialAd Loaded")
                    mFirebaseAnalytics?.logEvent("onAdLoaded", bundle)
                    mInterstitialAd?.show(this@ScrollingActivity)
                    return@setOnClickListener
                } else {
                    // No ad is held because it is still loading, failed, or was already shown; the
                    // miss is logged and Help opens straight away.
                    val bundle = Bundle()
                    bundle.putString("onAdLoaded", "InterstitialAd Failed")
                    mFirebaseAnalytics?.logEvent("onAdLoaded", bundle)
                }
            }
            startHelp()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(com.taltador.callforwarding.R.menu.menu_scrolling, menu)
        return super.onCreateOptionsMenu(menu)
    }

    public override fun onDestroy() {
        // findViewById returns null when the layout lacks the view, so the check guards the banner
        // calls here and in onPause and onResume.
        if (findViewById<View>(R.id.ad_view) != null) {
            findViewById<AdView>(R.id.ad_view).destroy()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Opens a store developer page through an ACTION_VIEW intent and logs the tap; the !!
        // relies on mFirebaseAnalytics having been set in onCreate.
        if (id == com.taltador.callforwarding.R.id.action_more) {
            val intent = Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Appworks"))
            startActivity(intent)
            val bundle = Bundle()
            bundle.putString("onClick", "Action Bar")
            mFirebaseAnalytics!!.logEvent("optionItemClick", bundle)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        if (findViewById<View>(R.id.ad_view) != null) {
            findViewById<AdView>(R.id.ad_view).pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if ("com.taltador.callforwarding".contains("pro")) {
            //pro
        } else {
            if (findViewById<View>(R.id.ad_view) != null) {
                findViewById<AdView>(R.id.ad_view).resume()
            }
            // Reloads after an ad was shown or failed to load, since both leave the field null.
            if (mInterstitialAd == null) {
                requestNewInterstitial()
            }
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFrag grows together, so index n in
     * each names the same page; getCount uses the fragment list's size.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList: MutableList<Fragment> = ArrayList()
        private val mFragmentTitleList: MutableList<String> = ArrayList()
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFrag(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }

    companion object {
        /**
         * Fixed English names logged for analytics, separate from the resource titles shown on the
         * tabs.
         */
        private val TAB_TITLES = arrayOf(
                "All Call",
                "Not Answered",
                "Not Reachable",
                "All Cond",
                "Call Waiting"
        )
        const val TAG = "ScrollingActivity"
    }
}
