package unnamed

import com.facebook.FacebookSdk

import java.io.File
import java.util.concurrent.Callable

class CacheDirCallable :
    Callable<File?> {

    /**
     * Reads cacheDir from FacebookSdk's application context only when called, not at construction.
     */
    override fun call(): File? {
        return FacebookSdk.getApplicationContext().cacheDir
    }
}
