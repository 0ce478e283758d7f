package com.norvenia.photolab.sdkeyboard.activities.tutorial

/**
 * EventBus event between SdKbdIme and SdKbdTutorialActivity: the keyboard stopped taking input.
 */
class KbdImeFinishInputView
