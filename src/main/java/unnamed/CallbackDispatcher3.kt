package unnamed

/**
 * One object implementing many library callbacks. Kind picks the branch where a method serves
 * several uses, and first and second are cast per kind when used.
 * All of its branches are lambdas of library internals and live in CallbackDispatcher3LibraryBranches.kt.
 */
class CallbackDispatcher3(
    val kind: Int,
    val first: Any?,
    val second: Any?,
)
