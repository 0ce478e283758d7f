/*
 * Subclass adding nothing to DeepLinkWebTabActivity; it only provides a separate activity class.
 */
package com.norvenia.photolab.activities.maintab

class DeepLinkWebTabActivityPortrait : DeepLinkWebTabActivity()
