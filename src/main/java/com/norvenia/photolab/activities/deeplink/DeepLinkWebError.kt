/*
 * Throwable subclass that carries WebComboBuilderUtils.Data as its payload.
 */
package com.norvenia.photolab.activities.deeplink

import com.norvenia.photolab.utils.web.WebComboBuilderUtils

class DeepLinkWebError(val data: WebComboBuilderUtils.Data) : Throwable()
