package com.norvenia.photolab.sdkeyboard.activities.tutorial

/**
 * EventBus event between SdKbdIme and SdKbdTutorialActivity: the user tapped a sticker in the keyboard.
 */
class KbdImeStickerSelectedEvent
