/*
 * Groups Long ids by their 128-float vectors through label propagation over a similarity graph.
 * The constructor copies each map entry into parallel id and vector arrays, so a node's index is
 * its position in the map's iteration order. performClustering links each pair whose dot product
 * exceeds threshold, relabels nodes over up to ten shuffled passes, then groups ids by final
 * label. Edges are only ever appended to the shared graph, so an instance supports one clustering
 * run.
 */
package com.norvenia.photolab.utils.face.cluster

import java.util.Collections
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ChineseWhispers(input: Map<Long, FloatArray>, threshold: Float) {

    private val nodeCount = input.size
    val fileNames = Array(nodeCount) {-1L}
    private val encodings = Array(nodeCount) { FloatArray(128) }
    private val graph = Graph(nodeCount)

    val threshold = threshold

    @OptIn(ExperimentalCoroutinesApi::class)
    private suspend fun parallelMakeGraph(nThreads: Int) {
        val adjListsArray = ArrayList<Deferred<Array<ArrayList<Edge>>>>(nThreads)

        var start = 0
        withContext(Dispatchers.Default) {
            for (index in 0 until nThreads) {
                // Slices widen as the divisor shrinks: with 3 tasks and 3000 nodes the task ranges
                // are 0-428, 428-928 and 928-1528, leaving 1528-3000 for the calling coroutine.
                val endIndex: Int = start + nodeCount / (nThreads - index + (nThreads + 1))
                val taskStart = start
                val taskEnd = endIndex
                adjListsArray.add(
                    async(Dispatchers.Default) {
                        // Each task fills its own full-size lists, so no two coroutines append to
                        // the same list while the calling coroutine writes graph.adjLists
                        // directly.
                        val adjLists =
                            Array(nodeCount) { ArrayList<Edge>() }
                        addEdgesInRange(taskStart, taskEnd, adjLists)
                        adjLists
                    }
                )
                start = endIndex
            }

            // the remaining range is handled by the current coroutine
            addEdgesInRange(start, nodeCount, graph.adjLists)

            adjListsArray.awaitAll()
            for (task in adjListsArray) {
                // getCompleted throws on an unfinished task, so it is only valid after awaitAll
                // has returned.
                val adjLists = task.getCompleted()
                for (i in 0 until nodeCount) {
                    graph.adjLists[i].addAll(adjLists[i])
                }
            }
        }
    }

    suspend fun performClustering(): HashMap<Int, ArrayList<Long>> {
        var updates: Int
        val iterationsLimit = 10

        // Each pair is compared once (n2 > n1) and gets edges in both directions, so adjacency
        // stays symmetric; the weight is the dot product, a similarity rather than a distance.
        if (nodeCount <= 2000) {
            for (n1 in 0 until nodeCount - 1) {
                val encodings1 = encodings[n1]
                for (n2 in (n1 + 1) until nodeCount) {
                    val encodings2 = encodings[n2]
                    var dist = 0.0f
                    for (i in 0 until 128) {
                        dist += encodings1[i] * encodings2[i]
                    }
                    if (dist > threshold) {
                        graph.adjLists[n1].add(Edge(n2, dist))
                        graph.adjLists[n2].add(Edge(n1, dist))
                    }
                }
            }
        } else {
            parallelMakeGraph(3)
        }

        coroutineContext.ensureActive()

        var previousUpdates = Int.MAX_VALUE
        val nodes = ArrayList<Int>(nodeCount)
        for (i in 0 until nodeCount) {
            nodes.add(i)
        }

        for (iteration in 0 until iterationsLimit) {
            updates = 0
            currentCoroutineContext().ensureActive()
            for (node in nodes) {
                val labelCounts: SparseFloatArray = SparseFloatArray(graph.adjLists[node].size)

                for (j in 0 until graph.adjLists[node].size) {
                    val neighbor = graph.adjLists[node][j]
                    // Edge weights are summed per neighbour label, e.g. neighbours labelled 4
                    // (0.7), 4 (0.6) and 9 (0.9) give 4 = 1.3 and 9 = 0.9, so label 4 wins.
                    val label_count = labelCounts.get(graph.labels[neighbor.index])
                    labelCounts.put(graph.labels[neighbor.index], label_count + neighbor.weight)
                }

                var max_count = 0f
                // A node with no edges keeps -1, so isolated nodes all land together in cluster
                // -1; ties go to the first entry seen with the strictly larger total.
                var label_with_max_count = -1
                for (i in 0 until labelCounts.size()) {
                    val label_count: Float =
                        labelCounts.valueAt(i)
                    if (label_count > max_count) {
                        label_with_max_count = labelCounts.keyAt(i)
                        max_count = label_count
                    }
                }

                if (graph.labels[node] != label_with_max_count) {
                    updates += 1
                }
                // Labels change in place, so nodes visited later in the same pass already see this
                // one.
                graph.labels[node] = label_with_max_count
            }
            // stop once labels stayed unchanged for two consecutive iterations
            if (updates == 0 && previousUpdates == 0 && iteration > 5) {
                // The iteration > 5 condition means at least seven passes run before an early
                // stop.
                break
            }

            // Shuffling changes the visit order between passes, so results do not follow node
            // index order.
            Collections.shuffle(nodes)
            previousUpdates = updates
        }

        val clusters = HashMap<Int, ArrayList<Long>>()
        for (index in graph.labels.indices) {
            val clusterIndex = graph.labels[index]
            val files: ArrayList<Long> = clusters.getOrPut(clusterIndex) { ArrayList<Long>() }
            files.add(fileNames[index])
        }

        return clusters
    }

    private suspend fun addEdgesInRange(from: Int, to: Int, adjLists: Array<ArrayList<Edge>>) {
        for (n1 in from until to) {
            if (n1 == nodeCount - 1) {
                break
            }

            coroutineContext.ensureActive()

            val encodings1 = encodings[n1]
            for (n2 in (n1 + 1) until nodeCount) {
                val encodings2 = encodings[n2]
                var dist = 0.0f
                for (i in 0 until 128) {
                    dist += encodings1[i] * encodings2[i]
                }
                if (dist > threshold) {
                    adjLists[n1].add(Edge(n2, dist))
                    adjLists[n2].add(Edge(n1, dist))
                }
            }
        }
    }

    init {
        var index = 0
        for ((filename, encoding) in input.entries) {
            fileNames[index] = filename
            // Only the first 128 floats are kept; a shorter array makes arraycopy throw
            // IndexOutOfBoundsException.
            System.arraycopy(encoding, 0, encodings[index], 0, 128)
            index++
        }
    }
}
