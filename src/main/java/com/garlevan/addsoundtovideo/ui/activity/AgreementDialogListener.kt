package com.garlevan.addsoundtovideo.ui.activity

import android.content.DialogInterface
import unnamed.DialogListener

/**
 * Only the OK click closes explicitly. The other callbacks keep the default behavior.
 */
class AgreementDialogListener: DialogListener {
    override fun onShow(di: DialogInterface?) {
        super.onShow(di)
    }

    override fun onCancel(di: DialogInterface?) {
        super.onCancel(di)
    }

    override fun onOkClicked(di: DialogInterface?) {
        super.onOkClicked(di)
        // A null interface is ignored.
        di?.dismiss()
    }

    override fun onClick(di: DialogInterface?, which: Int) {
        super.onClick(di, which)
    }
}
