/*
 * Shows an alert dialog built from an AlertV2 config record, with an optional preview image,
 * title, linked message, checkbox or radio selectors and up to two buttons. The alert and the
 * local identifier are read lazily from fragment arguments set by the companion show.
 * setupSelector records each selector view by field id in selectorViews. areRequiredSelectorsMet
 * reads that map, so updateButtonColors can give each button its enabled or disabled color on
 * start and after each checkbox change. Links in text become MyURLSpan, which logs an analytics
 * event before opening the URL, and highlightSelectors flashes selector backgrounds and schedules
 * a delayed reset.
 */
package com.norvenia.photolab.fragments

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.text.method.LinkMovementMethodCompat
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.informe.barbify.R
import com.norvenia.photolab.models.config.AlertV2
import com.norvenia.photolab.models.config.Color
import com.norvenia.photolab.models.config.LocalizedString
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.CompatibilityHelper
import com.norvenia.photolab.utils.UrlOpener
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.stickers.utils.UtilsCommon
import unnamed.AlertRadioGroupListener
import unnamed.DialogShowListener
import unnamed.FragmentTaskRunnable

class ConfigAlertV2DialogFragment : BaseDialogFragment() {

    /**
     * Resolved on first access, so it needs the arguments and an attached context; reading it
     * earlier throws from requireContext or requireArguments.
     */
    val alertLazy = lazy {
        val context = requireContext()
        val identifier = requireArguments().getString(ARG_ALERT_IDENTIFIER)!!
        Settings.getAlertV2(context, identifier)
    }
    /**
     * Throws if Settings finds no alert for the identifier.
     */
    fun getAlert(): AlertV2 = alertLazy.value!!

    /**
     * Identifier passed to analytics when a link is tapped; it must be present in the arguments.
     */
    val localIdentifierLazy = lazy {
        requireArguments().getString(ARG_LOCAL_IDENTIFIER)!!
    }
    fun getLocalIdentifier(): String = localIdentifierLazy.value

    /**
     * Maps each selector field id to its view. Fields without an id are never added, so
     * required-selector checks and highlighting cannot see them, and a repeated id keeps the last
     * view.
     */
    val selectorViews = mutableMapOf<Int, CompoundButton>()
    var listener: Listener? = null
    /**
     * Last delayed highlight reset task, paired with the view it was posted on so that a new
     * highlight of the same view can cancel it.
     */
    var pendingHighlight: FragmentTaskRunnable? = null
    private var pendingHighlightView: View? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated without a parent because the dialog builder attaches it through setView.
        val contentView = LayoutInflater.from(context)
            .inflate(R.layout.config_alert_v2_dialog, null, false)

        val previewImageView: ImageView = contentView.findViewById(R.id.previewImageView)
        val progressBar: ProgressBar = contentView.findViewById(R.id.previewProgressBar)
        val titleTextView: TextView = contentView.findViewById(R.id.titleTextView)
        val messageTextView: TextView = contentView.findViewById(R.id.messageTextView)
        val checkboxesLayout: LinearLayout = contentView.findViewById(R.id.checkboxesLayout)
        val radioGroup: RadioGroup = contentView.findViewById(R.id.radioGroup)

        val imageUrl = getAlert().image?.url
        // A null or empty URL hides the preview, and the progress bar is left as the layout
        // declares it.
        if (imageUrl.isNullOrEmpty()) {
            previewImageView.visibility = View.GONE
        } else {
            CompatibilityHelper.setProgressColor(progressBar, ContextCompat.getColor(progressBar.context, R.color.gray))

            previewImageView.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            val builder = Glide.with(this)
                .load(Utils.parseUriOrNull(getAlert().image?.url))
                .error(R.drawable.image_error_placeholder)

            // A valid configured size, in dp, is converted by dpToPx and used both as the Glide
            // decode size and as the view's layout width and height, so the image and its slot
            // match.
            getAlert().image!!.size?.takeIf { it.isValid }?.let { size ->
                val lp = previewImageView.layoutParams
                    ?: throw NullPointerException("null cannot be cast to non-null type android.view.ViewGroup.LayoutParams")
                val correctWidth = UtilsCommon.dpToPx(size.width)
                val correctHeight = UtilsCommon.dpToPx(size.height)
                builder.override(correctWidth, correctHeight)
                lp.width = correctWidth
                lp.height = correctHeight
                previewImageView.layoutParams = lp
            }

            // Both callbacks only hide the spinner and return false, so Glide still puts the
            // loaded image or the error placeholder into the view.
            builder.listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    // The check keeps a late callback from touching views of a fragment that is
                    // already gone.
                    if (!UtilsCommon.isFragmentDead(this@ConfigAlertV2DialogFragment)) {
                        progressBar.visibility = View.GONE
                    }
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    if (!UtilsCommon.isFragmentDead(this@ConfigAlertV2DialogFragment)) {
                        progressBar.visibility = View.GONE
                    }
                    return false
                }
            })
                .into(previewImageView)
        }

        val title = getAlert().title
        if (title != null) {
            titleTextView.text = LocalizedString.getLocalized(context, title.text)
            setTextColorFromConfig(titleTextView, title.textColor)
        } else {
            titleTextView.visibility = View.GONE
        }

        val message = getAlert().message
        if (message != null) {
            setTextColorFromConfig(messageTextView, message.textColor)
            messageTextView.setLinkedText(LocalizedString.getLocalized(context, message.text))
        } else {
            messageTextView.visibility = View.GONE
        }


        val selectors = getAlert().selectors
        if (selectors != null) {
            // Any other type, including a null selectorType, takes the radio branch.
            if (selectors.selectorType === AlertV2.SelectorType.CHECKBOX) {
                checkboxesLayout.visibility = View.VISIBLE
                selectors.fields?.forEach {
                    // Null entries in fields are skipped.
                    it?.let {
                        val checkBox = CheckBox(requireContext())
                        setupSelector(checkBox, it, checkboxesLayout)
                        // Every toggle recolors the buttons, because a required checkbox may have
                        // changed.
                        checkBox.setOnCheckedChangeListener { v, isChecked -> updateButtonColors() }
                    }
                }
            } else {
                radioGroup.visibility = View.VISIBLE
                selectors.fields?.forEach {
                    // RadioGroup is a LinearLayout, so radio buttons go through the same
                    // setupSelector as checkboxes.
                    it?.let { setupSelector(RadioButton(requireContext()), it, radioGroup) }
                }
                radioGroup.setOnCheckedChangeListener(AlertRadioGroupListener(this))
            }
        }

        // Button 0 of the config becomes the positive button and button 1 the negative one, and
        // any further entries are ignored. Both get a null handler, so the builder adds no click
        // action of its own.
        val dialog = MaterialAlertDialogBuilder(requireContext(), R.style.Theme_Photo_Styled_Dialog)
            .setView(contentView)
            .also { builder ->
                getAlert().buttons?.getOrNull(0)?.let {
                    builder.setPositiveButton(LocalizedString.getLocalized(context, it.text), null)
                }
            }
            .also { builder ->
                getAlert().buttons?.getOrNull(1)?.let {
                    builder.setNegativeButton(LocalizedString.getLocalized(context, it.text), null)
                }
            }
            .create()

        // Listener is given the built dialog so it can act on it once it is shown.
        dialog.setOnShowListener(DialogShowListener(this, dialog, 0))
        return dialog
    }

    override fun onStart() {
        // super.onStart shows the dialog, so its buttons exist by the time they are colored on the
        // next line.
        super.onStart()
        updateButtonColors()
    }

    /**
     * Styles one checkbox or radio button from its config field, registers it in selectorViews
     * under the field id if it has one, and appends it to the container.
     */
    fun setupSelector(
        selectorView: CompoundButton,
        field: AlertV2.SelectorField,
        container: LinearLayout
    ) {
        selectorView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            selectorView.resources.getDimension(R.dimen.alert_v2_selector_text_size)
        )
        setTextColorFromConfig(selectorView, field.textColor)
        selectorView.setLinkedText(LocalizedString.getLocalized(selectorView.context, field.text))
        selectorView.setButtonDrawable(R.drawable.alert_v2_selector)
        // Top-start gravity keeps the button aligned with the first line when the label wraps.
        selectorView.gravity = Gravity.START or Gravity.TOP
        // Start padding comes from the selector dimension and end padding from the alert's
        // horizontal padding, while top and bottom keep their current values.
        selectorView.setPadding(
            selectorView.resources.getDimensionPixelOffset(R.dimen.alert_v2_selector_padding_start),
            selectorView.paddingTop,
            selectorView.resources.getDimensionPixelOffset(R.dimen.alert_v2_padding_horizontal),
            selectorView.paddingBottom,
        )
        field.id?.let {
            selectorViews[it] = selectorView
        }
        (selectorView.background as? RippleDrawable)?.let {
            selectorView.background = it.findDrawableByLayerId(0)
        }
        container.addView(selectorView)
    }

    /**
     * Uses dark in night mode and light otherwise, falling back to default when the chosen variant
     * is null. For example, night mode with only light and default set uses default. If parseColor
     * returns null, the view keeps its current colors.
     */
    fun setTextColorFromConfig(view: TextView, color: Color?) {
        val isNightMode = (view.context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        val colorStr = when {
            isNightMode && color?.dark != null -> color.dark
            !isNightMode && color?.light != null -> color.light
            else -> color?.default
        }
        UtilsCommon.parseColor(colorStr)?.let { colorInt ->
            view.setTextColor(colorInt)
            view.setLinkTextColor(colorInt) // Update link color
        }
    }

    /**
     * Link span that first records the tap with the alert's local identifier and then opens the
     * URL; errors while opening are printed and swallowed.
     */
    class MyURLSpan(val localIdentifier: String, val url: String) : ClickableSpan() {

        override fun onClick(view: View) {

            // Cancels pending input such as a long press, so the touch is handled only as a link
            // click.
            view.cancelPendingInputEvents()

            AnalyticsEvent.alertV2LinkTapped(view.context, localIdentifier, url)

            try {
                UrlOpener.openUrl(view.context, Uri.parse(url))
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    // Replaces plain URL spans with spans that report the tap before opening the link
    fun TextView.setLinkedText(text: String?) {
        // Null or empty text is set as it is, with no HTML parsing and no movement method.
        if (text.isNullOrEmpty()) {
            this.text = text
            return
        }
        // Text is parsed as HTML, so anchor tags show up below as URLSpans.
        val str = CompatibilityHelper.fromHtml(text)
        val ss = SpannableString(str)

        val spans = ss.getSpans(
            0, ss.length, URLSpan::class.java
        )
        // Each new span takes the old span's exact range before the old one is removed, so the
        // link text and its bounds stay the same.
        for (span in spans) {
            val start = ss.getSpanStart(span)
            val end = ss.getSpanEnd(span)


            ss.setSpan(
                MyURLSpan(getLocalIdentifier(), span.url),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ss.removeSpan(span)
        }
        this.text = ss
        // Without a link movement method, the spans would not receive taps.
        this.movementMethod = LinkMovementMethodCompat.getInstance()
    }

    /**
     * Recolors each configured button according to whether its required selectors are met. The
     * dialog's buttons are looked up on each call and skipped when the dialog or the button is not
     * there yet.
     */
    fun updateButtonColors() {
        getAlert().buttons?.getOrNull(0)
            ?.let { button ->
                val dialog = (dialog as? AlertDialog)
                val positiveButton = dialog?.getButton(AlertDialog.BUTTON_POSITIVE)

                if (areRequiredSelectorsMet(button)) {
                    positiveButton?.let { setTextColorFromConfig(it, button.textColor) }
                } else {
                    positiveButton?.let { setTextColorFromConfig(it, button.disabledTextColor) }
                }
            }

        getAlert().buttons?.getOrNull(1)
            ?.let { button ->
                val dialog = (dialog as? AlertDialog)
                val negativeButton = dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)

                if (areRequiredSelectorsMet(button)) {
                    negativeButton?.let { setTextColorFromConfig(it, button.textColor) }
                } else {
                    negativeButton?.let { setTextColorFromConfig(it, button.disabledTextColor) }
                }
            }
    }

    // Radio selectors need at least one required selector checked, checkboxes need all of them
    fun areRequiredSelectorsMet(button: AlertV2.Button): Boolean {
        val requiredSelectors = button.requiredSelectors
        // A button with no required selectors always counts as met.
        if (requiredSelectors == null || requiredSelectors.isEmpty()) {
            return true
        }

        // A null selectors block falls into the radio rule, and since no views are registered
        // then, any required id makes the check fail.
        val type = getAlert().selectors?.selectorType
        if (type != AlertV2.SelectorType.CHECKBOX) {
            // Radio rule: fails only when none of the required ids maps to a checked view. For
            // example, required [1, 2] with 2 checked passes.
            if (requiredSelectors.all { selectorViews[it]?.isChecked != true }) {
                return false
            }
        } else {
            // Checkbox rule: an id with no registered view gives null, not false, so it does not
            // fail the check. For example, required [1, 5] with 1 checked and no view for 5
            // passes.
            if (requiredSelectors.any { selectorViews[it]?.isChecked == false }) {
                return false
            }
        }

        return true
    }

    interface Listener {
        fun onPositiveClick()
        fun onNegativeClick()
    }

    /**
     * For each id, finds the field and its view, paints the field's highlight color and schedules
     * a reset. A null array, or ids with no matching field or view, are skipped.
     */
    fun highlightSelectors(ids: IntArray?) {
        ids?.forEach { id ->
            val field = getAlert().selectors?.fields?.find { it?.id == id } ?: return@forEach
            val view = selectorViews[field.id] ?: return@forEach
            // An unparsable highlight color leaves the background unchanged, but the reset below
            // is still scheduled.
            UtilsCommon.parseColor(field.highlightColor?.colorString)?.let {
                view.setBackgroundColor(it)
            }

            // Only the latest reset task is kept; the previous one is removed before posting when it belongs to the same view.
            pendingHighlight?.takeIf { pendingHighlightView === view }?.let {
                view.removeCallbacks(it)
            }

            // Constructed with the fragment and the view; this is the task posted with a delay
            // below.
            val task = FragmentTaskRunnable(this, view, 0)

            // After 300 ms the background is cleared to transparent, not restored to its earlier
            // drawable.
            view.postDelayed(task, 300)

            // Stored after posting so the next call on the same view can cancel it. A pending task
            // for a different view is overwritten here but stays posted.
            pendingHighlight = task
            pendingHighlightView = view
        }
    }

    companion object {
        /**
         * Also serves as the fragment manager tag that show uses to find an existing instance.
         */
        val TAG: String = UtilsCommon.getTag("ConfigAlertV2DialogFragment")

        private const val ARG_ALERT_IDENTIFIER = "arg_alert_identifier"
        private const val ARG_LOCAL_IDENTIFIER = "arg_local_identifier"

        fun show(
            activity: FragmentActivity,
            localIdentifier: String,
            listener: Listener?
        ) {
            // Returns without showing anything if a fragment with this tag is already present,
            // which keeps two copies from stacking.
            if (activity.supportFragmentManager.findFragmentByTag(TAG) != null) {
                return
            }


            val fragment = ConfigAlertV2DialogFragment()
            fragment.arguments = Bundle().apply {
                // The alert identifier is fixed here whatever the caller passes; only the local
                // identifier varies between calls.
                putString(ARG_ALERT_IDENTIFIER, "photo_agree")
                putString(ARG_LOCAL_IDENTIFIER, localIdentifier)
            }
            // Kept in a plain field rather than in the arguments, so it is not part of the saved
            // state.
            fragment.listener = listener
            fragment.show(activity.supportFragmentManager, TAG)
        }
    }
}
