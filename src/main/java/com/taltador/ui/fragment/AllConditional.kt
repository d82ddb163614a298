/*
 * Lets the user enter or pick a number and trigger activateClick, deactivateClick or statusClick
 * with fixed code strings. The inflated layout is kept in rootView, which the click and result
 * callbacks use to reach the country picker and the number field. Contact picking is a loop:
 * launchContactPicker requests READ_CONTACTS when missing, and onRequestPermissionsResult calls it
 * again on a grant. The picker's result then arrives in onActivityResult, which splits the number
 * between the picker and the field. onViewCreated wires every control to onClick and prefills the
 * number from preferenceHelper.lastMobileNumber.
 */
package com.taltador.ui.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.taltador.callforwarding.R
import com.taltador.utils.BaseFragment
import com.google.android.material.button.MaterialButton
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.hbb20.CountryCodePicker

class AllConditional : BaseFragment(), View.OnClickListener {
    /**
     * Set only by onCreateView. Until then it is null, and the activate branch and the contact
     * result change nothing.
     */
    var rootView: View? = null

    /**
     * Requests READ_CONTACTS with code READ_PHONE_NUMBER when it is missing. The grant callback
     * re-enters here, so the picker with code SELECT_PHONE_NUMBER opens only with permission held.
     */
    private fun launchContactPicker(activity: Activity) {
        val permissionCheck = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.READ_CONTACTS
        )
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // permission is not granted, need to request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.READ_CONTACTS
                )
            ) {
                val dialog = AlertDialog.Builder(activity)
                dialog.setTitle("Read Contact Needed to use app")
                dialog.setPositiveButton(android.R.string.ok, null)
                dialog.setMessage("please confirm Read access")
                //re-request
                dialog.setOnDismissListener { requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS),READ_PHONE_NUMBER); }
                // The request is issued from the dismiss listener, so it fires however the dialog
                // closes, by OK or by back.
                dialog.show()
            } else {
                // no explanation needed, we can request the permission.
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS),READ_PHONE_NUMBER)
            }
        } else {
            // permission already granted.
            val contactPickerIntent = Intent(
                Intent.ACTION_PICK
            )
            // Asking for phone items means the returned URI points at a single phone row holding
            // NUMBER and DISPLAY_NAME.
            contactPickerIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE

            startActivityForResult(
                contactPickerIntent,
                SELECT_PHONE_NUMBER
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // SELECT_PHONE_NUMBER must match the picker request code above.
        if (requestCode == SELECT_PHONE_NUMBER && resultCode == Activity.RESULT_OK) {
            // Kept outside the try so the finally block can reach it after any failure.
            var cursor: Cursor? = null
            try {
                val uri: Uri? = data?.data
                uri?.let {
                    // Left null when there is no data URI or no activity, and then nothing below
                    // runs.
                    cursor = activity?.contentResolver?.query(it, null, null, null, null)
                }
                cursor?.run {
                    // Reads the first row only, locating both columns by name in a query with no
                    // projection.
                    moveToFirst()
                    val phoneIndex = getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val nameIndex =
                        getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val phoneNo: String = getString(phoneIndex)
                    val name: String = getString(nameIndex)
                    Log.e("Number", "$phoneNo $name")
                    close()
                    try {
                        val phoneUtil = PhoneNumberUtil.getInstance()
                        // Splitting succeeds for a number the library can place in a country;
                        // otherwise the catch writes phoneNo as picked.
                        val phone = phoneUtil.parse(phoneNo, "")
                        val countryCode = phone.countryCode
                        val nationalNumber = phone.nationalNumber

                        Log.i("code", "code " + countryCode)
                        Log.i("code", "national number $nationalNumber")
                        // The national part is written and the picker takes the code. For example,
                        // +91 98765 43210 gives 9876543210 in the field and 91 in the picker.
                        rootView?.findViewById<CountryCodePicker>(R.id.ccpNumber)?.setCountryForPhoneCode(countryCode)
                        rootView?.findViewById<AppCompatEditText>(R.id.etNumber)
                            ?.setText(nationalNumber.toString())
                    } catch (e: NumberParseException) {
                        System.err.println("NumberParseException was thrown: $e")
                        rootView?.findViewById<AppCompatEditText>(R.id.etNumber)
                            ?.setText(phoneNo)
                    }
                }
            } catch (e: Exception) {
                // Other errors while querying or reading are printed and otherwise ignored,
                // leaving the fields as they were.
                e.printStackTrace()
            } finally {
                // Closes the cursor too when reading the row threw before close().
                cursor?.close()
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.activate -> {
                val rootView = rootView
                if (rootView != null) {
                    // The text only has to be non-empty; its form is not checked here, so one
                    // space is enough.
                    if (rootView.findViewById<AppCompatEditText>(R.id.etNumber).text.toString().length > 0) {
                        val picker = rootView.findViewById<CountryCodePicker>(R.id.ccpNumber)
                        // The number comes from the picker, which joins its code with the
                        // registered field; for example, 44 and 7700900123 give +447700900123.
                        activateClick("*68", "*004*", picker.fullNumberWithPlus, "")
                    } else {
                        Toast.makeText(requireContext(), "Please enter number", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.deactivate -> {
                deactivateClick("*81", "#004#")
            }
            R.id.status -> {
                statusClick("*#004#")
            }
            R.id.details -> {
                // Uses the clicked view's context for the dialog and the allcond string for its
                // text.
                showViewMoreDialog(v.context, resources.getString(R.string.allcond))
            }
            R.id.contactPicker -> {
                activity?.let { launchContactPicker(it) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates the allcall layout, so the ids looked up here and in onViewCreated are those of
        // that layout. apply stores the view before it is returned.
        return inflater.inflate(R.layout.allcall, container, false).apply {
            this@AllConditional.rootView = this
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        if (requestCode == READ_PHONE_NUMBER) {
            // An empty result, which happens when the request is cancelled, falls to the toast
            // just like a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                activity?.let { launchContactPicker(it) }
            } else {
                Toast.makeText(activity, "Please check permission",
                        Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MaterialButton>(R.id.activate).setOnClickListener(this)
        view.findViewById<MaterialButton>(R.id.deactivate).setOnClickListener(this)
        view.findViewById<MaterialButton>(R.id.status).setOnClickListener(this)
        view.findViewById<MaterialButton>(R.id.details).setOnClickListener(this)
        view.findViewById<AppCompatImageView>(R.id.contactPicker).setOnClickListener(this)

        // The field must be registered before setFullNumber so the saved number is split between
        // the picker and etNumber.
        view.findViewById<CountryCodePicker>(R.id.ccpNumber).registerCarrierNumberEditText(
            view.findViewById<AppCompatEditText>(R.id.etNumber))
        view.findViewById<CountryCodePicker>(R.id.ccpNumber).setFullNumber(preferenceHelper.lastMobileNumber)
    }
}
