/*
 * Names a model and fixes its embedding length at 128 and its square input side at 160 pixels.
 */
package com.norvenia.photolab.utils.face.cluster

class ModelInfo(val name: String) {

    companion object {
        val FACENET = ModelInfo("facenet")
    }

    val embeddingSize = 128
    val inputSize = 160
}
