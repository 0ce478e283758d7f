/*
 * Shows a dialog about person-photo progress, built from the ready, total and continuable values
 * stored under the companion keys. Without arguments it dismisses itself and returns the base
 * dialog. The continuable flag picks both the message and the buttons. When continuable, the
 * dialog gets a not-now button and a proceed button handled by DialogClickHandler; otherwise a
 * single button just closes it.
 */
package com.norvenia.photolab.fragments

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.informe.barbify.R
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.DialogClickHandler

class PersonProgressDialogFragment : BaseDialogFragment() {
  companion object {
    val tag: String = UtilsCommon.getTag("PersonProgressDialogFragment")
    const val keyReady = "ready"
    const val keyTotal = "total"
    const val keyContinuable = "continuable"
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // dismissAllowingStateLoss avoids an exception if state was already saved, and returning the
    // base dialog still meets the non-null return type.
    if (arguments == null) {
      dismissAllowingStateLoss()
      return super.onCreateDialog(savedInstanceState)
    }

    val bundle = requireArguments()
    // getInt returns 0 for a missing key, so absent counts show as zero rather than failing.
    val ready = bundle.getInt(keyReady)
    val total = bundle.getInt(keyTotal)
    val continuable = bundle.getBoolean(keyContinuable)


    val messageId = if (continuable) R.string.photo_chooser_person_continue_message else
      R.string.photo_chooser_person_progress_message

    // Both format arguments are passed in order; e.g. ready 3 and total 5 fill the message's first
    // and second placeholders.
    val message = getString(messageId, ready, total)

    val builder = MaterialAlertDialogBuilder(
      requireContext(),
      R.style.Theme_Photo_Styled_Dialog_Centered
    )
      .setTitle(R.string.photo_chooser_person_progress_title)
      .setIcon(R.drawable.ic_person_dialog)
      .setMessage(message)

    if (continuable) {
      // A null listener leaves only the dialog's built-in dismiss on tap.
      builder.setNegativeButton(R.string.photo_chooser_person_continue_not_now, null)
      builder.setPositiveButton(
        R.string.photo_chooser_person_continue_proceed,
        DialogClickHandler(this, 0)
      )
    } else {
      builder.setPositiveButton(R.string.photo_chooser_person_progress_got_it, null)
    }

    return builder.create()
  }
}
