package com.norvenia.photolab.activities.web_banner

/**
 * A value of the banner screen for its processors, typed as each one expects it: kind 0 and 2
 * give the placement id, 1 the banner url (target is the WebBannerActivity), any other kind the
 * web view (target is the BannerWebViewClient). BannerValueSupplier reads the values.
 */
class WebBannerCallback<T>(target: Any, kind: Int) : () -> T {

    private val supplier = BannerValueSupplier(target, kind)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = supplier.invoke() as T
}
