/*
 * Shows a screen of four buttons and turns each tap into a call to a BaseFragment helper with
 * fixed code strings. onCreateView inflates the layout, then onViewCreated makes this fragment the
 * click listener for every button. onClick routes taps by view id: activate, deactivate and status
 * pass their codes, and details opens a dialog with the callwaiting text.
 */
package com.taltador.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.taltador.callforwarding.R
import com.taltador.utils.BaseFragment
import com.google.android.material.button.MaterialButton
import `in`.web2droid.callforwarding.R as ViewR

class CallWaiting : BaseFragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.callwaiting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialButton>(ViewR.id.activate).setOnClickListener(this)

        view.findViewById<MaterialButton>(ViewR.id.deactivate).setOnClickListener(this)

        view.findViewById<MaterialButton>(ViewR.id.status).setOnClickListener(this)

        view.findViewById<MaterialButton>(ViewR.id.details).setOnClickListener(this)
    }

    /**
     * A null view, or an id not matched below, falls through the when and does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.activate -> {
                activateClick("*43", "*43", "", "")
            }

            R.id.deactivate -> {
                deactivateClick("#43", "#43#")
            }
            R.id.status -> {
                statusClick("*#43#")
            }
            R.id.details -> {
                showViewMoreDialog(
                    v.context,
                    resources.getString(R.string.callwaiting)
                )
            }
        }
    }
}
