/*
 * Wraps a DatePickerDialog built by the caller in a dialog fragment, so it gets
 * BaseDialogFragment's repeat-show and dismiss guards. Create it only through newInstance, because
 * onCreateDialog reads the lateinit dialog.
 */
package com.cymezo.photocollector.util

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle

/**
 * Shows the date picker dialog that its caller built.
 */
class DatePickerFragment : BaseDialogFragment() {
    private lateinit var datePickerDialog: DatePickerDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = datePickerDialog

    companion object {
        val TAG: String = DatePickerFragment::class.java.simpleName

        fun newInstance(dialog: DatePickerDialog) = DatePickerFragment().also { it.datePickerDialog = dialog }
    }
}
