package com.norvenia.photolab.utils.face.cluster

/**
 * An edge of the face similarity graph: the node it leads to and the similarity of the two faces.
 */
class Edge(@JvmField val index: Int, @JvmField val weight: Float)
