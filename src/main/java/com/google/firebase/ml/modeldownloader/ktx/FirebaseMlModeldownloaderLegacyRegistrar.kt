/*
 * Contributes a single Firebase component that reports the ktx model downloader library name and
 * version; @Keep stops shrinkers from removing the class.
 */
package com.google.firebase.ml.modeldownloader.ktx

import androidx.annotation.Keep
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.platforminfo.LibraryVersionComponent

@Keep
class FirebaseMlModeldownloaderLegacyRegistrar: ComponentRegistrar {
    override fun getComponents(): List<Component<*>> {
        return listOf(LibraryVersionComponent.create("firebase-ml-modeldownloader-ktx", "24.2.1"))
    }
}
