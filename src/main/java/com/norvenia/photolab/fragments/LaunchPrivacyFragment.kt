/*
 * Shows the launch privacy-consent screen, with a check button whose text carries links and a
 * proceed button. onViewCreated fills in the title and wires the button and the overlay above it.
 * It builds the check text from an HTML string resource and swaps each URLSpan for a
 * UrlOpenerSpan, so link taps go through UrlOpener. The check-change listener receives the button
 * and the overlay. On every resume, if the stored acceptance flag is already true, it posts the
 * "key_accepted" result on the activity's fragment manager, and the screen fades out when it is
 * removed.
 */
package com.norvenia.photolab.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.text.method.LinkMovementMethodCompat
import androidx.transition.TransitionInflater
import com.informe.barbify.R
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.UrlOpener
import com.norvenia.photolab.utils.Utils
import unnamed.MultiActionClickListener
import unnamed.PrivacyCheckListener

class LaunchPrivacyFragment : ToolbarFragment() {

  companion object {
    val tag = KtUtils.tagOf(LaunchPrivacyFragment::class)
    val TAG: String get() = tag
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val context = requireContext()
    exitTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.fade)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(R.layout.launch_privacy, container, false)
  }

  override fun onResume() {
    super.onResume()
    val context = requireContext()
    // The flag is read on every resume, so acceptance written while this screen was paused is
    // picked up on return; it defaults to false when never written.
    if (context.getSharedPreferences("main_preferences", Context.MODE_PRIVATE)
        .getBoolean("is_launch_privacy_accepted", false)
    ) {
      // The key alone is the signal, so the bundle is empty; a listener must be registered on the
      // activity's supportFragmentManager, not a child manager, to receive it.
      requireActivity().supportFragmentManager.setFragmentResult("key_accepted", Bundle())
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    val title = view.findViewById<TextView>(R.id.launch_privacy_title)
    title.text = Utils.getStringWithAppName(title.resources, R.string.launch_privacy_title)

    val radio = view.findViewById<CompoundButton>(R.id.launch_privacy_radio)
    val button = view.findViewById<View>(R.id.launch_privacy_button)
    button.setOnClickListener(DispatchingClickListener(this, 8))
    val buttonOverlay = view.findViewById<View>(R.id.launch_privacy_button_overlay)
    buttonOverlay.setOnClickListener(MultiActionClickListener(this, radio, 3))

    // The two arguments are inserted into the resource before HTML parsing, so they end up as link
    // targets in the parsed text.
    val permissionCheckText = radio.resources.getString(
      R.string.launch_privacy_check,
      "https://company.example/privacy",
      "https://company.example/terms"
    )
    val spannedText = CompatibilityHelper.fromHtml(permissionCheckText)
    // fromHtml yields a Spanned, which may not allow edits; the SpannableString copy allows
    // setSpan and removeSpan.
    val spannableString = SpannableString(spannedText)
    // Replace plain URL spans with spans that open links through UrlOpener
    spannableString.getSpans(
      0,
      spannableString.length,
      URLSpan::class.java
    ).forEach {
      // The span array was captured before the loop, so adding and removing spans here does not
      // disturb iteration; the new span covers the same start to end range.
      val start = spannableString.getSpanStart(it)
      val end = spannableString.getSpanEnd(it)
      val url = it.url
      spannableString.setSpan(
        UrlOpenerSpan(
          url
        ),
        start,
        end,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      )
      // URLSpan is also a ClickableSpan, so leaving it would make one tap fire both spans.
      spannableString.removeSpan(it)
    }
    radio.text = spannableString
    // ClickableSpans inside a TextView receive no taps unless a link movement method is set.
    radio.movementMethod = LinkMovementMethodCompat.getInstance()
    radio.setOnCheckedChangeListener(PrivacyCheckListener(this, button, buttonOverlay))
  }

  class UrlOpenerSpan(private val url: String) : ClickableSpan() {

    override fun onClick(view: View) {
      // Cancels the pending click on the host button, so tapping a link does not also toggle the
      // check.
      view.cancelPendingInputEvents()
      try {
        UrlOpener.openUrl(
          view.context, Uri.parse(
            url
          )
        )
      } catch (t: Throwable) {
        // If the link cannot be opened, the failure is only logged and the tap has no visible
        // effect.
        t.printStackTrace()
      }
    }
  }
}
