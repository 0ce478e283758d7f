/*
 * The same empty registrar in the ktx package: it contributes no Firebase components when
 * discovered.
 */
package com.google.firebase.ml.modeldownloader.ktx

import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar

class FirebaseMlModelDownloaderKtxRegistrar: ComponentRegistrar {
    override fun getComponents(): List<Component<*>> {
        return emptyList()
    }
}
