package com.norvenia.photolab.sdkeyboard.activities.tutorial

/**
 * EventBus event between SdKbdIme and SdKbdTutorialActivity: the tutorial asks the keyboard to switch to the next input method.
 */
class KbdImeSwitchEvent
