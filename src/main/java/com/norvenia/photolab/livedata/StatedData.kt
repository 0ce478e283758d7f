package com.norvenia.photolab.livedata

/**
 * One step of a background job as published through LiveData: still running (with an optional
 * progress), finished with a value, or failed with an error.
 */
class StatedData<T> private constructor(
    @JvmField val state: State,
    @JvmField val value: T?,
    @JvmField val error: Throwable?,
    /**
     * The progress of a PROCESS state, null otherwise.
     */
    @JvmField val args: Int?
) {
    /**
     * The same value as [value], under the name some readers use.
     */
    @JvmField
    val data: T? = value

    val payload: T?
        get() = value

    val progress: Int?
        get() = args

    fun getState(): State = state

    fun getValue(): T? = value

    enum class State {
        PROCESS, OK, ERROR
    }

    override fun toString(): String = "StatedData(state=$state, value=$value, error=$error, progress=$args)"

    companion object {
        fun <T> success(value: T): StatedData<T> = StatedData(State.OK, value, null, null)

        /**
         * A restored value is a finished one.
         */
        fun <T> of(value: T): StatedData<T> = success(value)

        fun <T> error(error: Throwable): StatedData<T> = StatedData(State.ERROR, null, error, null)

        fun <T> loading(progress: Int): StatedData<T> = StatedData(State.PROCESS, null, null, progress)
    }
}
