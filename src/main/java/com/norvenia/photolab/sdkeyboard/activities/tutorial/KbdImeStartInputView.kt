package com.norvenia.photolab.sdkeyboard.activities.tutorial

/**
 * EventBus event between SdKbdIme and SdKbdTutorialActivity: the keyboard started taking input in a field.
 */
class KbdImeStartInputView
