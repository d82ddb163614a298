/*
 * Runs one call-forwarding screen: a number field paired with a country-code picker, buttons that
 * hand fixed code strings to BaseFragment helpers, and a contact picker that fills the number.
 * onCreateView inflates the layout into rootView, and onViewCreated wires every button to this
 * fragment, links picker and field, and seeds them from preferenceHelper. Picking a contact goes
 * from onClick to launchContactPicker, which either asks for READ_CONTACTS
 * (onRequestPermissionsResult then calls it again) or starts the picker, whose result
 * onActivityResult splits into picker and field. rootView is the shared state, and every read
 * through it is null-safe, so those calls do nothing until the view exists.
 */
package com.taltador.ui.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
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
import `in`.web2droid.callforwarding.R as ViewR

class NotReachable : BaseFragment(), View.OnClickListener {
    /**
     * Set in onCreateView and used by onClick and onActivityResult to find the number field and
     * picker.
     */
    var rootView: View? = null
    /**
     * Starts the phone picker only when READ_CONTACTS is already granted; otherwise it asks for
     * the permission, and the grant comes back through onRequestPermissionsResult under
     * READ_PHONE_NUMBER.
     */
    private fun launchContactPicker(activity: Activity) {
        if ((ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_CONTACTS
            )
                    != PackageManager.PERMISSION_GRANTED)
        ) {
            // When a rationale is due, the request is made only once the dialog is dismissed,
            // whether by OK or by cancelling.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Read Contact Needed to use app")
                builder.setPositiveButton(android.R.string.ok, null)
                builder.setMessage("please confirm Read access")
                builder.setOnDismissListener {
                    requestPermissions(
                        arrayOf(Manifest.permission.READ_CONTACTS),
                        READ_PHONE_NUMBER
                    )
                }
                builder.show()
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.READ_CONTACTS),
                    READ_PHONE_NUMBER
                )
            }
        } else {
            // Filtering ACTION_PICK by the phone content type makes the returned URI point at a
            // single phone row, which holds both the NUMBER and DISPLAY_NAME columns read in
            // onActivityResult.
            val contactPickerIntent =
                Intent(Intent.ACTION_PICK)
            contactPickerIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            startActivityForResult(contactPickerIntent, SELECT_PHONE_NUMBER)
        }
    }

    /**
     * Ignores every request code other than SELECT_PHONE_NUMBER, and any result but RESULT_OK,
     * such as a cancelled pick.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SELECT_PHONE_NUMBER) {
            if (resultCode == Activity.RESULT_OK) {
                var c: Cursor? = null
                try {
                    val uri = data?.data
                    if (uri != null) {
                        // The query stays null when there is no URI or no host activity, and then
                        // nothing below runs.
                        c = activity?.contentResolver?.query(uri, null, null, null, null)
                    }
                    if (c != null) {
                        c.moveToFirst()
                        val phoneIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                        val nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)

                        // Only the first row is read; any Exception raised here is caught by the
                        // outer handler.
                        val num: String = c.getString(phoneIndex)
                        val name: String = c.getString(nameIndex)
                        Log.e("Number", "$num $name")
                        c.close()
                        try {
                            val phoneUtil = PhoneNumberUtil.getInstance()
                            // PhoneNumberUtil splits the picked text into its country calling code
                            // and national significant number.
                            val phoneNumber = phoneUtil.parse(num, "")
                            val code = phoneNumber.countryCode
                            val nationalNumber = phoneNumber.nationalNumber
                            Log.i("code", "code $code")
                            Log.i("code", "national number $nationalNumber")
                            // The national part goes into the field and the country code to the
                            // picker. Example: "+1 650-555-0100" gives code 1 and 6505550100.
                            rootView?.findViewById<CountryCodePicker>(ViewR.id.ccpNumber)?.setCountryForPhoneCode(code)
                            rootView?.findViewById<AppCompatEditText>(ViewR.id.etNumber)
                                ?.setText(nationalNumber.toString())
                        } catch (e: NumberParseException) {
                            // Number could not be parsed: show it as picked
                            System.err.println("NumberParseException was thrown: $e")
                            rootView?.findViewById<AppCompatEditText>(ViewR.id.etNumber)?.setText(num)
                        }
                    }
                } catch (e: Exception) {
                    // All other failures are only printed, so a failed pick leaves the field and
                    // picker unchanged.
                    e.printStackTrace()
                } finally {
                    // Closes the cursor too when reading the row threw before close().
                    c?.close()
                }
            }
        }
    }

    /**
     * Views are matched by ID, so one listener serves every button and the contact icon.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.activate -> {
                rootView?.let {
                    // An empty field shows a toast and sends nothing; otherwise the picker's full
                    // number with a leading plus is passed on.
                    if (it.findViewById<AppCompatEditText>(ViewR.id.etNumber)?.text.toString().isNotEmpty()) {
                        val picker = it.findViewById<CountryCodePicker>(ViewR.id.ccpNumber)
                        // fullNumberWithPlus combines the picker's selected country code with the
                        // digits in the registered field.
                        activateClick("*62*", "*62*", picker.fullNumberWithPlus, "")
                    } else {
                        Toast.makeText(
                            requireContext(),
                            "Please enter number",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

            }

            // Deactivate and status take no number, only fixed code strings.
            R.id.deactivate -> deactivateClick("##62#", "#62#")
            R.id.status -> statusClick("*#62#")
            R.id.details -> {

                    showViewMoreDialog(v.context, resources.getString(R.string.outofreach))
            }

            R.id.contactPicker -> {
                // Does nothing when the fragment is not attached to an activity.
                activity?.let {
                    launchContactPicker(it)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.allcall, container, false)

        return rootView
    }

    /**
     * Relaunches the picker after a grant, so its check now passes and the picker opens.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == READ_PHONE_NUMBER) {
            // An empty grantResults, as when the request is interrupted, is treated like a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                activity?.let {
                    launchContactPicker(it)
                }
            } else {
                Toast.makeText(activity, "Please check permission", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }


    /**
     * Runs after onCreateView has set rootView, so the listeners it attaches can read the views
     * through it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialButton>(ViewR.id.activate).setOnClickListener(this)
        view.findViewById<MaterialButton>(ViewR.id.deactivate).setOnClickListener(this)
        view.findViewById<MaterialButton>(ViewR.id.status).setOnClickListener(this)
        view.findViewById<MaterialButton>(ViewR.id.details).setOnClickListener(this)
        view.findViewById<AppCompatImageView>(ViewR.id.contactPicker).setOnClickListener(this)
        // Registering the field lets the picker build its full number from the field's digits
        // together with its own country code.
        view.findViewById<CountryCodePicker>(ViewR.id.ccpNumber).registerCarrierNumberEditText(view.findViewById<AppCompatEditText>(ViewR.id.etNumber))
        // Setting fullNumber fills both the country code and the field from the last saved number.
        view.findViewById<CountryCodePicker>(ViewR.id.ccpNumber).fullNumber = preferenceHelper.lastMobileNumber
    }

}
