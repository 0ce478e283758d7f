package com.norvenia.photolab.utils.face.cluster

/**
 * The face similarity graph of Chinese whispers clustering: each node's edges and its cluster
 * label, which starts as the node's own index.
 */
class Graph(nodeCount: Int) {
    @JvmField
    val adjLists: Array<ArrayList<Edge>> = Array(nodeCount) { ArrayList() }

    @JvmField
    val labels: IntArray = IntArray(nodeCount) { it }
}
