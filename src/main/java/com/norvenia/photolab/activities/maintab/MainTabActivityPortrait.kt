/*
 * Subclass adding nothing to MainTabActivity; createIntent launches this class.
 */
package com.norvenia.photolab.activities.maintab

class MainTabActivityPortrait : MainTabActivity()
