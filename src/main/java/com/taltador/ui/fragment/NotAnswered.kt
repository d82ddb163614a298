/*
 * Lets the user forward unanswered calls to a chosen number after a chosen delay, and sends the
 * choice through BaseFragment helpers. onViewCreated fills the delay spinner, wires the buttons
 * and links the country picker to the number field; the spinner listener keeps the delay in sec
 * for onClick to read. The number comes from typing or from the contact picker.
 * launchContactPicker asks for READ_CONTACTS if needed, onRequestPermissionsResult retries it once
 * granted, and onActivityResult splits the picked number into country code and national number.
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.taltador.callforwarding.R
import com.taltador.utils.BaseFragment
import com.google.android.material.button.MaterialButton
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import com.hbb20.CountryCodePicker
import `in`.web2droid.callforwarding.R as ViewR

class NotAnswered : BaseFragment(), View.OnClickListener {
    /**
     * Built in onViewCreated over arrayspinner; because it is lateinit, reading it before that
     * throws.
     */
    lateinit var adapter: ArrayAdapter<String>
    private var arrayspinner = arrayOf<String>()
    /**
     * Delay in seconds handed to activateClick; holds "0" until the spinner listener first runs,
     * then the first word of the chosen label.
     */
    var sec = "0"
    /**
     * Request code READ_PHONE_NUMBER is the permission request that onRequestPermissionsResult
     * answers, and SELECT_PHONE_NUMBER is the pick that onActivityResult matches.
     */
    private fun launchContactPicker(activity: Activity) {
        // Without the permission the picker is not started here; the grant comes back through
        // onRequestPermissionsResult, which calls this method again and then reaches the else
        // branch.
        if (ContextCompat.checkSelfPermission(
                activity, Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.READ_CONTACTS
                )
            ) {
                val alertDialog = AlertDialog.Builder(activity).apply {
                    setTitle("Read Contact Needed to use app")
                    setPositiveButton(android.R.string.ok, null)
                    setMessage("please confirm Read access")
                    // The request runs however the dialog is closed, so the OK button needs no
                    // listener of its own.
                    setOnDismissListener {
                        // Fragment.requestPermissions, unlike ActivityCompat, delivers the answer
                        // to this fragment's onRequestPermissionsResult.
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_CONTACTS), READ_PHONE_NUMBER
                        )
                    }
                }
                alertDialog.show()
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.READ_CONTACTS), READ_PHONE_NUMBER
                )
            }
        } else {
            val intent = Intent(Intent.ACTION_PICK).apply {
                type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            }
            startActivityForResult(intent, SELECT_PHONE_NUMBER)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Canceled picks and other request codes are ignored, leaving the fields as they were.
        if (requestCode == SELECT_PHONE_NUMBER && resultCode == Activity.RESULT_OK) {
            var cursor: Cursor? = null
            try {
                val phoneNo: String
                val name: String
                val uri: Uri? = data?.data
                if (uri != null) {
                    cursor = activity?.contentResolver?.query(
                        uri, null, null, null, null
                    )
                }
                // A null uri or activity leaves cursor null, so nothing is filled in.
                if (cursor != null) {
                    cursor.moveToFirst()

                    val phoneNumberIndex: Int = cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER
                    )

                    val nameIndex: Int = cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                    )
                    // Any exception while reading the row is caught by the outer catch and only
                    // printed, so the fields stay unchanged; finally still closes the cursor.
                    phoneNo = cursor.getString(phoneNumberIndex)
                    name = cursor.getString(nameIndex)
                    Log.e("Number", "$phoneNo $name")
                    cursor.close()
                    try {
                        // phone must begin with '+'
                        val numberProto: Phonenumber.PhoneNumber =
                            PhoneNumberUtil.getInstance().parse(phoneNo, "")

                        // The picker takes the country code and the field the national number. For
                        // "+91 98765 43210" the code is 91 and the field gets 9876543210.
                        val countryCode = numberProto.countryCode
                        val number = numberProto.nationalNumber

                        Log.i("code", "code $countryCode")
                        Log.i("code", "national number $number")
                        view?.findViewById<CountryCodePicker>(ViewR.id.ccp_loadFullNumber)?.setCountryForPhoneCode(countryCode)
                        view?.findViewById<AppCompatEditText>(ViewR.id.number)
                            ?.setText(number.toString())


                    } catch (e: NumberParseException) {
                        // Numbers without a leading '+' land here; the raw contact string goes
                        // into the field unchanged and the country picker keeps its current
                        // country.
                        System.err.println("NumberParseException was thrown: $e")


                        view?.findViewById<AppCompatEditText>(ViewR.id.number)?.setText(phoneNo)

                    }
                }

            } catch (e: Exception) {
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
                view?.apply {
                    // An empty field shows a toast and sends nothing; any non-empty text is passed
                    // on without further checks here.
                    val number = findViewById<AppCompatEditText>(ViewR.id.number).text.toString()
                    if (number.length > 0) {
                        val picker = findViewById<CountryCodePicker>(ViewR.id.ccp_loadFullNumber)

                        // fullNumberWithPlus joins the picker's country code with the registered
                        // field, so a field of 9876543210 under code 91 gives +919876543210.
                        activateClick(
                            "*92",
                            "*61*",
                            picker.fullNumberWithPlus,
                            sec
                        )
                    } else {
                        Toast.makeText(requireContext(), "Please enter number", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            R.id.deactivate -> {
                deactivateClick("*93#", "#61#")
            }
            R.id.status -> {
                statusClick("*#61#")
            }
            R.id.details -> {
                showViewMoreDialog(
                    v.context,
                    resources.getString(R.string.notanswer)
                )
            }

            R.id.contactPicker -> {
                // activity is null when the fragment is detached, and then the tap does nothing.
                activity?.apply { launchContactPicker(this) }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.not_answered, container, false)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        when (requestCode) {
            READ_PHONE_NUMBER -> {
                // An empty result array, which the platform can deliver when the request is
                // interrupted, counts as a refusal and shows the toast.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    activity?.apply { launchContactPicker(this) }
                } else {
                    Toast.makeText(activity, "Please check permission", Toast.LENGTH_SHORT).show()
                }
            }

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Labels must begin with a number followed by a space, because onItemSelected keeps only
        // the first word as sec.
        arrayspinner = arrayOf(
            "10 Seconds",
            "0 Second",
            "5 Seconds",
            "10 Seconds",
            "15 Seconds",
            "20 Seconds",
            "25 Seconds"


        )

        adapter = ArrayAdapter<String>(
            requireContext(), android.R.layout.simple_spinner_dropdown_item, arrayspinner
        )
        view.findViewById<AppCompatSpinner>(ViewR.id.timer).adapter = adapter
        view.findViewById<AppCompatSpinner>(ViewR.id.timer).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>, itemView: View?, position: Int, id: Long
                ) {
                    val label = view.findViewById<AppCompatSpinner>(ViewR.id.timer)
                        .getItemAtPosition(position).toString()

                    // the number of seconds is the first word of the selected label
                    val words = label.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                    // For "15 Seconds" the split gives ["15", "Seconds"], so sec becomes "15"; "0
                    // Second" gives "0".
                    sec = words[0]
                }

                // sec keeps its last value when the selection is cleared.
                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        view.findViewById<MaterialButton>(ViewR.id.activate).setOnClickListener(this)

        view.findViewById<MaterialButton>(ViewR.id.deactivate).setOnClickListener(this)

        view.findViewById<MaterialButton>(ViewR.id.status).setOnClickListener(this)

        view.findViewById<MaterialButton>(ViewR.id.details).setOnClickListener(this)

        view.findViewById<AppCompatImageView>(ViewR.id.contactPicker).setOnClickListener(this)
        // Links the field to the picker so fullNumberWithPlus in onClick combines both; this must
        // come before setting fullNumber below so the picker has a field to place the national
        // part in.
        view.findViewById<CountryCodePicker>(ViewR.id.ccp_loadFullNumber)
            .registerCarrierNumberEditText(view.findViewById<AppCompatEditText>(ViewR.id.number))
        // Pre-fills the picker and the field from the last mobile number that preferenceHelper
        // returns.
        view.findViewById<CountryCodePicker>(ViewR.id.ccp_loadFullNumber)
            .fullNumber = preferenceHelper.getLastMobileNumber()

    }
}
