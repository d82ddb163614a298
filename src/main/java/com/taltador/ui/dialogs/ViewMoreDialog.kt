/*
 * Shows the given text in a full-screen dialog whose close image dismisses it.
 */
package com.taltador.ui.dialogs

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.taltador.callforwarding.R

class ViewMoreDialog(mCtx: Context , detailMsg : String) : Dialog(mCtx, R.style.full_screen_dialog) {
    var title: TextView
    var btnClose: ImageView
    var details: TextView

    init {
        setContentView(R.layout.dialog_viewmore)
        // The window can be null, so the match-parent size and the enter and exit animation are
        // applied only when one exists.
        window?.let {
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
            it.attributes.windowAnimations = R.style.DialogAnimation
        }
        title = this.findViewById(com.hbb20.R.id.title)
        details = this.findViewById(R.id.details)
        // The text is set once here, so showing different details needs a new dialog.
        details.text = detailMsg
        btnClose = this.findViewById(R.id.img_close)

        btnClose .setOnClickListener { dismiss() }


    }
}
