/*
 * Robolectric tests that launch ScrollingActivity with a chosen SIM country and CALL_PHONE grant,
 * switch ViewPager tabs, fill number fields and press buttons, then read back what the app did:
 * the data of ACTION_CALL intents, contact-pick requests, toasts, dialogs and log lines under the
 * FirebaseAnalytics and PlayCore tags. Each helper that clicks or answers idles the main looper,
 * so work the app posts has run before a check. Permission answers are dispatched as a system
 * result, and the nested provider serves contact rows whose number comes from the picked URI.
 */
package com.taltador

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.TelephonyManager
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.hbb20.CountryCodePicker
import com.taltador.callforwarding.R
import com.taltador.ui.Help
import com.taltador.ui.ScrollingActivity
import com.taltador.ui.dialogs.ViewMoreDialog
import com.taltador.ui.fragment.AllCall
import com.taltador.utils.BaseFragment
import com.taltador.utils.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The app's jobs as a user starts them, through the activity that the manifest launches. */
@RunWith(RobolectricTestRunner::class)
class CallForwardingTest {
    /**
     * Its shadow records started activities and granted permissions for every helper.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every number tab is filled with country code 1 and 6505550100, which the app should turn
     * into this value.
     */
    private val n = "+16505550100"

    /**
     * ZERO runs only tasks that are due now; a longer duration moves the clock, which the review
     * test needs.
     */
    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * "de" gives the codes most tests expect, "us" gives the North American ones; grant = false
     * leaves CALL_PHONE ungranted so the first dial asks for it.
     */
    private fun launch(sim: String = "de", grant: Boolean = true): ScrollingActivity {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso(sim)
        if (grant) shadowOf(app).grantPermissions(CALL_PHONE)
        return Robolectric.buildActivity(ScrollingActivity::class.java).setup().get()
    }

    /**
     * Setting currentItem and idling lets the pager create the page; requireView throws if the
     * fragment at that position has no view yet.
     */
    private fun ScrollingActivity.tab(position: Int): View {
        findViewById<ViewPager>(R.id.viewpager).currentItem = position
        idle()
        val adapter = findViewById<ViewPager>(R.id.viewpager).adapter as ScrollingActivity.ViewPagerAdapter
        return adapter.getItem(position).requireView()
    }

    /**
     * Idles after the click so dials, toasts and dialogs the handler posts have happened before
     * the caller checks.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /**
     * Number tabs use one of two picker ids; the first one found on the page is used.
     */
    private fun View.picker(): CountryCodePicker =
        findViewById(R.id.ccpNumber) ?: findViewById(R.id.ccp_loadFullNumber)

    private fun View.field(): EditText = findViewById(R.id.etNumber) ?: findViewById(R.id.number)

    /**
     * Drains started activities up to the first ACTION_CALL and returns its data after the scheme,
     * e.g. "*21*+16505550100#"; null when nothing was dialled. Consumed intents are gone, so each
     * call sees only newer starts.
     */
    private fun dialled(): String? = generateSequence { shadowOf(app).nextStartedActivity }
        .firstOrNull { it.action == Intent.ACTION_CALL }?.data?.schemeSpecificPart

    /**
     * Same draining for activities started for a result, returning the first ACTION_PICK request,
     * or null.
     */
    private fun picker(activity: Activity): Intent? = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .firstOrNull { it.intent.action == Intent.ACTION_PICK }?.intent

    /** Types n on a number tab, then taps Activate, Deactivate and Status. */
    private fun ScrollingActivity.dials(position: Int): List<String?> {
        // Tabs 0 to 3 carry a number; tab 4 has no number field.
        val page = tab(position)
        if (position < 4) {
            page.picker().setCountryForPhoneCode(1)
            page.field().setText("6505550100")
        }
        // One dialled() per click keeps the result in Activate, Deactivate, Status order, with
        // null where no call started.
        return listOf(R.id.activate, R.id.deactivate, R.id.status).map { page.click(it); dialled() }
    }

    private fun answerPermission(activity: Activity, permission: String, granted: Boolean) {
        // The last request must ask for exactly this one permission.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        // Granting before the result is dispatched lets the activity's own permission check pass.
        if (granted) shadowOf(app).grantPermissions(permission)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        // The way the system answers, so that the activity takes further requests.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
            request.requestCode, Activity.RESULT_OK, answer)
        idle()
    }

    @Test
    fun startShowsFiveTabsInExoAndLogsEachShownTab() {
        val activity = launch()
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("All Call", "Not Answered", "Not Reachable", "All Cond", "Call Waiting"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The TabLayout's first child holds one view per tab; the first TextView inside each is
        // checked.
        val tabViews = tabs.getChildAt(0) as ViewGroup
        for (i in 0 until tabViews.childCount) {
            val text = (tabViews.getChildAt(i) as ViewGroup).let { v -> (0 until v.childCount).map(v::getChildAt) }
                .filterIsInstance<TextView>().first()
            assertEquals("Exo.ttf", shadowOf(text.typeface).fontDescription.familyName)
            assertEquals(Typeface.BOLD, text.typeface.style)
        }
        // The MONOSPACE static typeface is replaced too, not only the tab texts.
        assertEquals("Exo.ttf", shadowOf(Typeface.MONOSPACE).fontDescription.familyName)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fab).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ad_view).visibility)
        // Showing tab 2 logs a select_content event for it; tab 0's event comes from the start.
        activity.tab(2)
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(events.contains("select_content: content_type=Fragment, item_id=0, item_name=All Call"))
        assertTrue(events.contains("select_content: content_type=Fragment, item_id=2, item_name=Not Reachable"))
    }

    @Test
    fun numberTabsDialTheirGsmCodes() {
        val activity = launch()
        // Activate puts n between the prefix and "#", e.g. "*21*" gives "*21*+16505550100#".
        assertEquals(listOf("*21*$n#", "#21#", "*#21#"), activity.dials(0))
        assertEquals(listOf("*62*$n#", "#62#", "*#62#"), activity.dials(2))
        assertEquals(listOf("*004*$n#", "#004#", "*#004#"), activity.dials(3))
    }

    @Test
    fun notAnsweredSendsTheFirstWordOfTheChosenDelay() {
        val activity = launch()
        val timer = activity.tab(1).findViewById<Spinner>(R.id.timer)
        // The delay follows "**": "*61*+16505550100**10#" yields "10" for the default choice.
        assertEquals("10", activity.dials(1)[0]!!.substringAfter("**").removeSuffix("#"))
        // Entry 4 starts with 15 and entry 1 with 0, as the next two checks show.
        timer.setSelection(4)
        assertEquals(listOf("*61*$n**15#", "#61#", "*#61#"), activity.dials(1))
        timer.setSelection(1)
        assertEquals("*61*$n**0#", activity.dials(1)[0])
    }

    @Test
    fun callWaitingDialsItsCodes() {
        // Tab 4 dials without a number.
        assertEquals(listOf("*43#", "#43#", "*#43#"), launch().dials(4))
    }

    @Test
    fun anEmptyNumberFieldDialsNothing() {
        val activity = launch()
        // Each of the four number tabs refuses an empty field with a toast and no call.
        for (position in 0..3) {
            activity.tab(position).click(R.id.activate)
            assertEquals("Please enter number", ShadowToast.getTextOfLatestToast())
            assertNull(dialled())
        }
    }

    @Test
    fun numberRulesCleanTheNumberOrRefuseIt() {
        val activity = launch()
        activity.tab(0)
        // activateClick is called directly with the two prefixes from the dial tests, a raw number
        // and an empty string.
        val allCall = activity.supportFragmentManager.fragments.first { it is AllCall } as BaseFragment
        // Digits of "xx,012,34-5 678" are 012345678; the leading 0 is dropped and + added, giving
        // +12345678.
        allCall.activateClick("*72", "*21*", "xx,012,34-5 678", "")
        assertEquals("*21*+12345678#", dialled())
        allCall.activateClick("*72", "*21*", "0 123-45", "")
        assertEquals("Please Enter Valid no", ShadowToast.getTextOfLatestToast())
        allCall.activateClick("*72", "*21*", "Country*", "")
        assertEquals("Please select country code.", ShadowToast.getTextOfLatestToast())
        // Neither refused number started a call after the first one was read.
        assertNull(dialled())
    }

    @Test
    fun theLastNumberIsRememberedForEveryNumberTab() {
        // The first activity's dial on tab 0 saves n; a second activity shows it on all four
        // number tabs.
        launch().dials(0)
        val activity = launch()
        for (position in 0..3) assertEquals(n, activity.tab(position).picker().fullNumberWithPlus)
        val store = PreferenceManager(app)
        store.setUserId("user")
        store.setApiKey("key")
        assertEquals(listOf(n, "user", "key"), listOf(store.getLastMobileNumber(), store.getUserId(), store.getApiKey()))
        store.clearPrefs()
        // clearPrefs makes all three values read as "".
        assertEquals(listOf("", "", ""), listOf(store.getLastMobileNumber(), store.getUserId(), store.getApiKey()))
    }

    @Test
    fun aNorthAmericanSimDialsTheNorthAmericanCodes() {
        // With a "us" SIM, several codes drop the trailing "#" and use different prefixes, e.g.
        // "*72" followed by n.
        val activity = launch("us")
        assertEquals(listOf("*72$n", "*720", "*#21#"), activity.dials(0))
        assertEquals(listOf("*92$n**10", "*93#", "*#61#"), activity.dials(1))
        assertEquals(listOf("*62*$n", "##62#", "*#62#"), activity.dials(2))
        assertEquals(listOf("*68$n", "*81", "*#004#"), activity.dials(3))
        assertEquals(listOf("*43", "#43", "*#43#"), activity.dials(4))
    }

    @Test
    fun callPermissionIsAskedForThenThePendingCodeIsDialled() {
        val activity = launch(grant = false)
        val page = activity.tab(4)
        page.click(R.id.status)
        // Denying the first request dials nothing.
        answerPermission(activity, CALL_PHONE, granted = false)
        assertNull(dialled())
        // With the rationale flag set, the next dial first shows a dialog; dismissing it leads to
        // a new request, and granting that one dials the pending deactivate code.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CALL_PHONE, true)
        page.click(R.id.deactivate)
        val rationale = ShadowDialog.getLatestDialog()
        assertEquals("Please confirm Call access", rationale.findViewById<TextView>(android.R.id.message).text)
        rationale.dismiss()
        idle()
        answerPermission(activity, CALL_PHONE, granted = true)
        assertEquals("#43#", dialled())
    }

    @Test
    fun aDialThatRanAtOnceAsksForAReview() {
        launch().tab(4).click(R.id.status)
        assertEquals("*#43#", dialled())
        val review = { ShadowLog.getLogsForTag("PlayCore").any { it.msg.contains("requestInAppReview") } }
        // No review request after 2000 ms but one after 2600 ms, so it is posted with a delay in
        // between.
        idle(Duration.ofMillis(2000))
        assertFalse(review())
        idle(Duration.ofMillis(600))
        assertTrue(review())
    }

    /**
     * Answers any query with one row whose number is the URI's last segment and name Ann, so each
     * pick chooses the number it passes.
     */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(Phone.NUMBER, Phone.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment, "Ann")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Checks that the request asks for a phone contact, then returns a URI of this provider with
     * the encoded number.
     */
    private fun pick(activity: Activity, number: String) {
        val request = picker(activity)!!
        assertEquals(Phone.CONTENT_TYPE, request.type)
        val picked = Intent().setData(Uri.parse("content://contacts.test/" + Uri.encode(number)))
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, picked)
        idle()
    }

    @Test
    fun aPickedContactFillsTheNumberField() {
        Robolectric.setupContentProvider(Contacts::class.java, "contacts.test")
        val activity = launch()
        // Once READ_CONTACTS is granted here, the other tabs open the picker without asking again.
        activity.tab(0).click(R.id.contactPicker)
        answerPermission(activity, READ_CONTACTS, granted = true)
        for (position in 0..3) {
            val page = activity.tab(position)
            // Tab 0's picker is already open from the first click.
            if (position > 0) page.click(R.id.contactPicker)
            // The picker starts on another country, so the contact's own code has to replace it.
            pick(activity, "+1 650-555-0100")
            // Only the digits are compared, since the field may format the number with spaces or
            // dashes.
            assertEquals("6505550100", page.field().text.toString().filter(Char::isDigit))
            assertEquals(n, page.picker().fullNumberWithPlus)
        }
        val notReachable = activity.tab(2)
        notReachable.click(R.id.contactPicker)
        // A number without a "+" on tab 2 stays as given.
        pick(activity, "650 555 0100")
        assertEquals("650 555 0100", notReachable.field().text.toString())
    }

    @Test
    fun deniedContactsShowAMessage() {
        val activity = launch()
        activity.tab(1).click(R.id.contactPicker)
        answerPermission(activity, READ_CONTACTS, granted = false)
        assertEquals("Please check permission", ShadowToast.getTextOfLatestToast())
        // The second request goes through a rationale dialog; denying it shows a second toast and
        // starts no picker.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_CONTACTS, true)
        activity.tab(3).click(R.id.contactPicker)
        val rationale = ShadowDialog.getLatestDialog()
        assertEquals("please confirm Read access", rationale.findViewById<TextView>(android.R.id.message).text)
        rationale.dismiss()
        idle()
        answerPermission(activity, READ_CONTACTS, granted = false)
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(picker(activity))
    }

    @Test
    fun detailsShowEachTabsTextUntilClosed() {
        val activity = launch()
        // String resources in tab order, each expected in that tab's details dialog.
        val texts = listOf(R.string.allcall, R.string.notanswer, R.string.outofreach, R.string.allcond, R.string.callwaiting)
        for ((position, text) in texts.withIndex()) {
            activity.tab(position).click(R.id.details)
            val dialog = ShadowDialog.getLatestDialog() as ViewMoreDialog
            assertEquals(activity.getString(text), dialog.details.text.toString())
            dialog.btnClose.performClick()
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun theFabOpensHelpWhichLinksTheWebsiteAndGoesUp() {
        val activity = launch()
        activity.findViewById<View>(R.id.fab).performClick()
        // The fab starts Help and logs a click event.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Help::class.java.name, started.component!!.className)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "onClick: onClick=Help Click" })
        // Help is built from the intent the fab started.
        val help = Robolectric.buildActivity(Help::class.java, started).setup().get()
        idle()
        assertEquals("HELP", help.supportActionBar!!.title)
        assertEquals(View.VISIBLE, help.findViewById<View>(R.id.rootLayout).visibility)
        val link = help.findViewById<AppCompatTextView>(R.id.aboutuswebsite)
        assertTrue(link.isClickable)
        assertEquals(1, (link.text as android.text.Spanned).getSpans(0, link.text.length, URLSpan::class.java).size)
        // Home finishes Help.
        shadowOf(help).clickMenuItem(android.R.id.home)
        assertTrue(help.isFinishing)
    }

    @Test
    fun moreAppsOpensTheStorePage() {
        val activity = launch()
        // The more-apps menu item opens a store URL with ACTION_VIEW and logs an event.
        shadowOf(activity).clickMenuItem(R.id.action_more)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://play.google.com/store/apps/developer?id=Appworks", started.dataString)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "optionItemClick: onClick=Action Bar" })
    }

    @Test
    fun adsFollowTheActivityLifecycleAndTheBannerStaysHidden() {
        // Built without launch, so no SIM country is set and no permission is granted.
        val controller = Robolectric.buildActivity(ScrollingActivity::class.java).setup()
        // After a pause and resume the banner stays GONE and no interstitial is held; destroy then
        // completes without an exception.
        controller.pause().resume()
        idle()
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.ad_view).visibility)
        assertNull(controller.get().mInterstitialAd)
        controller.pause().stop().destroy()
    }
}
