package com.norvenia.photolab.models.config

import android.content.Context
import com.google.gson.annotations.SerializedName

/**
 * A config alert of the second kind: texts with their own colours, optional checkbox or radio
 * selectors, and up to two buttons that may require some selectors to be checked.
 */
class AlertV2 {
    @JvmField var image: Preview? = null
    @JvmField var title: Text? = null
    @JvmField var message: Text? = null
    @JvmField var selectors: Selectors? = null
    @JvmField var buttons: Array<Button?>? = null

    class Text {
        @JvmField var text: LocalizedString? = null
        @JvmField var textColor: Color? = null
    }

    class Selectors {
        @JvmField var selectorType: SelectorType? = null
        @JvmField var fields: Array<SelectorField?>? = null
    }

    class SelectorField {
        @JvmField var id: Int? = null
        @JvmField var text: LocalizedString? = null
        @JvmField var textColor: Color? = null
        @JvmField var highlightColor: Color? = null
    }

    class Button {
        @JvmField var text: LocalizedString? = null
        @JvmField var textColor: Color? = null
        @JvmField var disabledTextColor: Color? = null
        /**
         * Ids of the selector fields that must be checked before the button acts.
         */
        @JvmField var requiredSelectors: IntArray? = null
        @JvmField var buttonAction: ButtonAction? = null
    }

    enum class ButtonAction {
        @SerializedName("close_popup")
        CLOSE_POPUP,
    }

    enum class SelectorType {
        @SerializedName("checkbox")
        CHECKBOX,

        @SerializedName("radio")
        RADIO,
    }

    /**
     * Valid with a title or a message that has text in the context's language, and a first
     * button with text.
     */
    fun isValid(context: Context): Boolean {
        val hasText = !title?.text?.getLocalized(context).isNullOrEmpty()
                || !message?.text?.getLocalized(context).isNullOrEmpty()
        val firstButton = buttons?.getOrNull(0)
        return hasText && firstButton != null && !firstButton.text?.getLocalized(context).isNullOrEmpty()
    }

    /**
     * The same alert in the first form: first button as OK, second as cancel, the buttons' default
     * text colours; the selectors and the title and message colours are dropped.
     */
    fun toAlertV1(): Alert {
        val alert = Alert()
        alert.image = image
        alert.title = title?.text
        alert.message = message?.text
        val ok = buttons?.getOrNull(0)
        val cancel = buttons?.getOrNull(1)
        alert.buttonOk = ok?.text
        alert.buttonOkTextColor = ok?.textColor?.colorString
        alert.buttonCancel = cancel?.text
        alert.buttonCancelTextColor = cancel?.textColor?.colorString
        return alert
    }
}
