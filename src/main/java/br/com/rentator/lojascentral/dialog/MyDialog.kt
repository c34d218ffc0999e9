package br.com.rentator.lojascentral.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A callInterface of 0 makes OK just dismiss; any other value is handed to the host listener so it
 * can tell which dialog was confirmed.
 */
class MyDialog(
    private val title: String, private val message: String, private val callInterface: Int
) : DialogFragment() {
    private lateinit var noticeDialogListener: NoticeDialogListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(this.activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK") { dialog, _ ->
                if (callInterface == 0) {
                    dialog.dismiss()
                } else {
                    noticeDialogListener.onDialogOkClick(callInterface)
                }
            }
        return builder.create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement NoticeDialogListener; any other context fails here with a
        // ClassCastException naming it.
        noticeDialogListener = try {
            context as NoticeDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException((context.toString() + " must implement NoticeDialogListener"))
        }
    }

    interface NoticeDialogListener {
        fun onDialogOkClick(callInterface: Int)
    }
}
