/*
 * Drives a screen where the user enters or picks a number and then triggers activateClick,
 * deactivateClick or statusClick with fixed code strings. onCreateView keeps the inflated layout
 * in rootView, which onClick and onActivityResult later read views from. Tapping the contact icon
 * runs launchContactPicker. It either asks for READ_CONTACTS, with onRequestPermissionsResult
 * calling it again on a grant, or opens the phone picker. onActivityResult then reads the chosen
 * row and splits the number between the country picker and the number field, which onViewCreated
 * linked and prefilled from preferenceHelper.lastMobileNumber.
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

class AllCall : BaseFragment() , View.OnClickListener {
    /**
     * Null until onCreateView runs. onClick and onActivityResult reach the picker and number field
     * only through it, so while it is null they change nothing.
     */
    var rootView: View? = null

    /**
     * Requests READ_CONTACTS with code READ_PHONE_NUMBER when it is missing.
     * onRequestPermissionsResult calls back here on a grant, so the picker with code
     * SELECT_PHONE_NUMBER opens only once permission is held.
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
                // Shown when the system says a rationale is due; the actual request waits until
                // this dialog goes away.
                val dialog = AlertDialog.Builder(activity)
                dialog.setTitle("Read Contact Needed to use app")
                dialog.setPositiveButton(android.R.string.ok, null)
                dialog.setMessage("please confirm Read access")
                //re-request
                dialog.setOnDismissListener { requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS),READ_PHONE_NUMBER); }
                // Because the request is tied to dismissal, pressing OK, whose listener is null,
                // and backing out both lead to the system prompt.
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
            // Limiting the pick to phone items makes the returned URI name one phone row, which
            // carries the NUMBER and DISPLAY_NAME columns read later.
            contactPickerIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE

            startActivityForResult(
                contactPickerIntent,
                SELECT_PHONE_NUMBER
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // SELECT_PHONE_NUMBER must match the code passed to startActivityForResult.
        if (requestCode == SELECT_PHONE_NUMBER && resultCode == Activity.RESULT_OK) {
            // Declared outside the try so the finally block can close it whichever step throws.
            var cursor: Cursor? = null
            try {
                val uri: Uri? = data?.data
                uri?.let {
                    // Stays null when the result carries no URI or the fragment has lost its
                    // activity; cursor?.run then skips all the reading.
                    cursor = activity?.contentResolver?.query(it, null, null, null, null)
                }
                cursor?.run {

                    // Only the first row is used. With a null projection all columns come back,
                    // and both indexes are looked up by name.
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
                        // Parsing splits the picked text into country code and national number. If
                        // it fails, the catch below writes the text unchanged into the field.
                        val phone = phoneUtil.parse(phoneNo, "")
                        val countryCode = phone.countryCode
                        val nationalNumber = phone.nationalNumber

                        Log.i("code", "code " + countryCode)
                        Log.i("code", "national number $nationalNumber")
                        // The picker takes the country code and the field the national part. For
                        // example, +91 98765 43210 gives countryCode 91 and nationalNumber 9876543210.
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
                // Any other failure while querying or reading is only printed; the picker and
                // field keep what they held.
                e.printStackTrace()
            } finally {
                // Closes the cursor too when reading the row threw before close().
                cursor?.close()
            }
        }
    }
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.activate -> {
                val rootView = rootView
                if (rootView != null) {
                    // Only emptiness is checked: a single space passes and reaches activateClick.
                    if (rootView.findViewById<AppCompatEditText>(R.id.etNumber).text.toString().length > 0) {
                        val picker = rootView.findViewById<CountryCodePicker>(R.id.ccpNumber)
                        // fullNumberWithPlus joins the picker's code with the text of the field
                        // registered in onViewCreated, so code 91 and 9876543210 give
                        // +919876543210.
                        activateClick("*72","*21*",picker.fullNumberWithPlus,"")
                    } else {
                        Toast.makeText(requireContext(),"Please enter number",Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.deactivate -> {
                deactivateClick("*720","#21#")
            }
            R.id.status -> {
                statusClick("*#21#")
            }
            R.id.details -> {
                showViewMoreDialog(requireContext(), resources.getString(R.string.allcall))
            }
            R.id.contactPicker -> {
                activity?.let { launchContactPicker(it) }
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // apply keeps the inflated view in rootView before returning it, so later callbacks can
        // find its children.
        return inflater.inflate(R.layout.allcall, container, false).apply {
            this@AllCall.rootView = this
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == READ_PHONE_NUMBER) {
            // An empty grantResults, as when the request is interrupted, counts as a denial and
            // shows the toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                activity?.let { launchContactPicker(it) }
            } else {
                Toast.makeText(activity, "Please check permission", Toast.LENGTH_SHORT).show()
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

        // Registering the field first lets setFullNumber put the country part in the picker and
        // the rest in etNumber. The same link feeds fullNumberWithPlus in onClick.
        view.findViewById<CountryCodePicker>(R.id.ccpNumber).registerCarrierNumberEditText( view.findViewById<AppCompatEditText>(R.id.etNumber))
        view.findViewById<CountryCodePicker>(R.id.ccpNumber).setFullNumber(preferenceHelper.lastMobileNumber)
    }
}
