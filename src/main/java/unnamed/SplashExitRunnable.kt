/*
 * Finishes the splash exit: raises the splash view above its siblings, then hands the provider to
 * the listener, which must implement FragmentListener.
 */
package unnamed

import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider
import com.norvenia.photolab.fragments.FragmentListener

class SplashExitRunnable(
    val viewProvider: SplashScreenViewProvider,
    val listener: SplashScreen.OnExitAnimationListener,
) : Runnable {

    override fun run() {
        viewProvider.view.bringToFront()
        (listener as FragmentListener).onSplashScreenExit(viewProvider)
    }
}
