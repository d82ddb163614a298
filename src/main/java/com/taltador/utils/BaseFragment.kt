/*
 * Dials phone codes that turn call forwarding on or off or query its status, for fragments that
 * extend this class. Each public click method stores its arguments in fields and then calls
 * askForCallPermission. That method dials at once when CALL_PHONE is held or the device is below
 * Android M; otherwise it requests the permission, and onRequestPermissionsResult resumes the same
 * action by request code using those fields. The continent held in CallForwardApplication chooses
 * between the North America prefix and the general prefix; it is filled from the SIM country in
 * onStart or on demand. After a direct dial, a Play in-app review is offered after a delay.
 */
package com.taltador.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.blongho.country_data.World
import com.taltador.application.CallForwardApplication
import com.taltador.callforwarding.R
import com.taltador.ui.dialogs.ViewMoreDialog
import com.google.android.play.core.review.ReviewManagerFactory

open class BaseFragment : Fragment() {

    /**
     * Lazy because requireContext only works once the fragment is attached, so the helper is built
     * on first use rather than at construction.
     */
    val preferenceHelper: IPreferenceHelper by lazy { PreferenceManager(requireContext()) }

    /**
     * These fields carry the click arguments across the asynchronous permission request, so
     * onRequestPermissionsResult can dial with the same values; a later click overwrites them.
     */
    private var NAPrefix: String = ""
    private var prefix: String = ""
    private var number: String = ""
    private var sec: String = ""
    private var url: String = ""

    fun activateClick(NAPrefix: String, prefix: String, numberWithCode: String, sec: String) {
        this.NAPrefix = NAPrefix
        this.prefix = prefix
        this.number = numberWithCode
        this.sec = sec
        Log.d(TAG, numberWithCode)

        // The full number, still including any text before the first comma, is saved before the
        // permission check, so it is stored even if the dial never happens.
        preferenceHelper.setLastMobileNumber(numberWithCode)
        askForCallPermission(PERMISSION_REQUEST_ACTIVATE)

    }

    fun deactivateClick(NAPrefix: String, prefix: String) {
        this.NAPrefix = NAPrefix
        this.prefix = prefix
        askForCallPermission(PERMISSION_REQUEST_DEACTIVATE)
    }

    fun statusClick(number: String) {
        this.number = number
        askForCallPermission(PERMISSION_REQUEST_STATUS)
    }

    /**
     * Asks for the call permission on Android M and above, otherwise runs the requested code directly
     */
    private fun askForCallPermission(permissionRequestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED
            ) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(),
                        Manifest.permission.CALL_PHONE
                    )
                ) {

                    AlertDialog.Builder(requireContext())
                        .apply {
                            setTitle("Call access needed")
                            setPositiveButton(R.string.okay, null)
                            setMessage("Please confirm Call access")
                            // The permission is requested on dismiss, so tapping OK or dismissing
                            // the dialog in any other way both lead to the system prompt.
                            setOnDismissListener {
                                requestPermissions(
                                    arrayOf(Manifest.permission.CALL_PHONE),
                                    permissionRequestCode
                                )
                            }
                        }
                        .create().show()
                    // This return and the one below skip runForReview, so the review flow only
                    // follows a dial that ran without a permission prompt.
                    return
                } else {

                    requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), permissionRequestCode)
                    return
                }
            } else {
                if(permissionRequestCode == PERMISSION_REQUEST_ACTIVATE){
                    activateCode(NAPrefix, prefix, number, sec)

                }else if(permissionRequestCode == PERMISSION_REQUEST_DEACTIVATE){
                    deactivateCode(NAPrefix, prefix)

                }else if(permissionRequestCode == PERMISSION_REQUEST_STATUS){
                    statusCode(number)
                }
            }

        }else{
            if(permissionRequestCode == PERMISSION_REQUEST_ACTIVATE){
                activateCode(NAPrefix, prefix, number, sec)

            }else if(permissionRequestCode == PERMISSION_REQUEST_DEACTIVATE){
                deactivateCode(NAPrefix, prefix)

            }else if(permissionRequestCode == PERMISSION_REQUEST_STATUS){
                statusCode(number)
            }
        }
        runForReview()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_REQUEST_ACTIVATE -> {

                // Only the first result is checked, since only CALL_PHONE is requested; an empty
                // array from a cancelled request or a denial does nothing.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    activateCode(NAPrefix, prefix, number, sec)
                }
            }

            PERMISSION_REQUEST_DEACTIVATE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    deactivateCode(NAPrefix, prefix)
                }
            }

            PERMISSION_REQUEST_STATUS -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    statusCode(number)
                }
            }
        }

    }

    companion object {

        /**
         * These request codes tell onRequestPermissionsResult which action to resume after the
         * user answers.
         */
        const val PERMISSION_REQUEST_ACTIVATE = 1
        const val PERMISSION_REQUEST_DEACTIVATE = 2
        const val PERMISSION_REQUEST_STATUS = 3

        const val READ_PHONE_NUMBER = 3008
        const val SELECT_PHONE_NUMBER = 3007

        const val TAG = "BaseFragment"

    }

    /*******
     * Builds the activation code and dials it
     * the continent is taken from the application and detected from the SIM if not set yet
     * the part of the number after the first comma is kept, commas, dashes and spaces are removed
     * if it starts with 0 then this is excluded and a + is added as a prefix
     * then based on if there is a secret number present or not the prefix, number and secret
     * are joined to a tel uri and called
     */
    @SuppressLint("MissingPermission")
    private fun activateCode(NAPrefix: String, prefix: String, number: String, secret: String) {
        this.number = number
        // The continent is detected from the SIM only if onStart has not already set it.
        if (CallForwardApplication.continent.isEmpty()) {
            checkCountry()
        }
        var dialString = prefix
        // "Country*" is compared as the value meaning no country was chosen; it gets a toast in
        // the last branch instead of a dial.
        if (number.isNotEmpty() && number != "Country*") {
            // Keeps the text after the first comma; with no comma indexOf gives -1, so the whole
            // string is kept. Example: "1,012-345 678" becomes "012-345 678", then "012345678"
            // once dashes and spaces are removed, then "12345678" after dropping the leading zero.
            var num = number.substring(number.indexOf(",") + 1)
            Log.i("Code", num)
            if (num.contains(",")) {
                num = num.replace(",".toRegex(), "")
                Log.i("number NO", num)
            }
            if (num.contains("-")) {
                num = num.replace("-".toRegex(), "")
                Log.i("number NO", num)
            }
            if (num.contains(" ")) {
                num = num.replace(" ".toRegex(), "")
                Log.i("number NO", num)
            }
            if (num.startsWith("0")) {
                // replaceFirst drops only one zero, so "0012" becomes "012".
                num = num.replaceFirst("0".toRegex(), "")
                Log.i("number NO", num)
            }

            if (num.startsWith("+$num")) {
                num = num.replace("+$num", "")
                Log.i("number NO", num)
            }


            // Numbers shorter than seven digits after cleanup are rejected with a toast.
            // Continuing the example, "12345678" passes and becomes "+12345678"; outside North
            // America with no secret, the dial string is prefix + "+12345678" + "%23", the encoded
            // "#".
            if (num.length >= 7) {


                num = if (!num.contains("+")) {
                    "+$num"
                } else {
                    num
                }
                if (secret.isEmpty()) {
                    CallForwardApplication.continent.let {
                        dialString = if (it == "NORTH AMERICA") {
                            NAPrefix + num
                        } else {
                            dialString + num + Uri.encode("#")
                        }
                    }
                } else {
                    CallForwardApplication.continent.let {
                        dialString = if (it == "NORTH AMERICA") {
                            NAPrefix + num+"**" +secret
                        } else {
                            dialString + num+"**" +secret+Uri.encode("#")
                        }
                    }

                }
                url = dialString
                // NEW_TASK is added so the dialer starts in its own task.
                val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${url}"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } else {
                Toast.makeText(activity, "Please Enter Valid no", Toast.LENGTH_SHORT)
                    .show()
            }
        } else if (number.isEmpty()) {
            // With no number, the bare code is dialed: NAPrefix in North America, otherwise the
            // prefix followed by "#"; Uri.fromParts also attaches "#" as the fragment.
            dialString.let {
                url =
                    if (CallForwardApplication.continent == "NORTH AMERICA") NAPrefix else "$it#"
            }


            val uri = Uri.fromParts("tel", url, "#")
            val call = Intent(Intent.ACTION_CALL, uri)
            call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(call)

        } else if (number.isNotEmpty() && number == "Country*") {
            Toast.makeText(activity, "Please select country code.", Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onStart() {
        super.onStart()
        // The continent is refreshed from the SIM each time the fragment starts, so a changed SIM
        // takes effect on the next dial.
        checkCountry()

    }

    private fun checkCountry() {

        val telephonyManager = requireContext().applicationContext
            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        val simCountryIso = telephonyManager.simCountryIso

        Log.d("countryIdentifier :", simCountryIso)
        val country = World.getCountryFrom(simCountryIso)
        Log.d("country value:", "$country")

        // Written into shared application state, which activateCode and deactivateCode read to
        // choose the prefix.
        CallForwardApplication.continent = country.continent


    }

    private fun deactivateCode(NAPrefix: String, prefix: String) {
        if (CallForwardApplication.continent.isEmpty()) {
            checkCountry()
        }
        // This overwrites the shared number field with the chosen prefix.
        number = CallForwardApplication.continent.let {
            if (it == "NORTH AMERICA") {
                NAPrefix
            } else {
                prefix
            }
        }

        val call = Intent(Intent.ACTION_CALL)
        call.data = Uri.fromParts("tel", number, "#")
        startActivity(call)

    }



    private fun statusCode(number: String) {
        val call = Intent(Intent.ACTION_CALL)
        call.data = Uri.fromParts("tel", number, "#")
        startActivity(call)
    }

    fun showViewMoreDialog(context : Context, details : String) {
        ViewMoreDialog(context, details).show()
    }

    /****
     * For Play review
     */
    private fun runForReview() {

        // Visibility is checked again after the delay and again when the review request finishes,
        // because the fragment may be detached or hidden in between.
        if (!isAdded || !isVisible) return

        try {
            // Waits 2.5 seconds after the dial before asking Play for review info.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isAdded || !isVisible) return@postDelayed
                context?.let {
                    val manager = ReviewManagerFactory.create(it)
                    val managerInfoTask = manager.requestReviewFlow()

                    managerInfoTask.addOnCompleteListener { request ->
                        if (!isAdded || !isVisible) return@addOnCompleteListener
                        if (request.isSuccessful) {
                            val reviewInfo = request.result

                            val activity = activity
                            if (activity != null && !activity.isFinishing && isAdded && isVisible) {
                                val flow = manager.launchReviewFlow(activity, reviewInfo)
                                flow.addOnCompleteListener {}
                            }
                        }
                    }
                }
            }, 2500L)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
