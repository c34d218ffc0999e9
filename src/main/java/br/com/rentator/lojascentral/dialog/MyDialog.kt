/*
 * Shows an alert with a title, a message and one OK button, and reports the OK press to the host
 * activity. The constructor values are kept in the fragment arguments and read back through
 * getters, so they survive re-creation. onAttach must bind the host as the listener before OK can
 * report, and a zero callInterface skips the listener entirely.
 */
package br.com.rentator.lojascentral.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class MyDialog(
    title: String = "", message: String = "", callInterface: Int = 0
) : DialogFragment() {
    // The values travel as arguments: the system re-creates a showing dialog, after a rotation or
    // a process restart, through the no-argument constructor and hands the saved arguments back.
    init {
        arguments = Bundle().apply {
            putString("title", title)
            putString("message", message)
            putInt("callInterface", callInterface)
        }
    }
    private val title get() = requireArguments().getString("title")
    private val message get() = requireArguments().getString("message")
    /**
     * Zero means OK only closes the dialog. Any other value goes to the host unchanged, for
     * example 2 leads to onDialogOkClick(2), so the host can branch on it.
     */
    private val callInterface get() = requireArguments().getInt("callInterface")
    private lateinit var noticeDialogListener: NoticeDialogListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(activity)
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
        noticeDialogListener = try {
            context as NoticeDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement NoticeDialogListener")
        }
    }

    interface NoticeDialogListener {
        fun onDialogOkClick(callInterface: Int)
    }
}
