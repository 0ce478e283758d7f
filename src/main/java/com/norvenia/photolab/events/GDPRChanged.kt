/*
 * Event object carrying a changed consent state as a plain integer.
 */
package com.norvenia.photolab.events

class GDPRChanged(val consentState: Int) : BaseEvent()
