package com.calmeza.deedwriter.pc

import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Asks about a file with a deadline.
 *
 * The question is asked on a daemon thread of its own, and the caller
 * waits no longer than the deadline for the answer. A question still
 * unanswered by then is reported as [State.NO_ANSWER] rather than as
 * [State.GONE].
 *
 * The deadline bounds only the wait, not the asking: a thread that has
 * not answered in time is left to finish on its own.
 */
object Reach {

    const val TIMEOUT_MS: Long = 1_500L

    /**
     * Daemon threads, so a question stuck on a drive never keeps the program from exiting. A
     * cached pool starts a fresh thread when earlier ones are still stuck.
     */
    private val pool = Executors.newCachedThreadPool { Thread(it, "reach").apply { isDaemon = true } }

    /** The answer to a question put to the operating system. */
    enum class State { THERE, GONE, NO_ANSWER }

    /** Whether this folder is there, is not, or gave no answer in time. A null folder is not there. */
    fun dir(f: File?, timeoutMs: Long = TIMEOUT_MS): State =
        if (f == null) State.GONE else probe({ f.isDirectory }, timeoutMs)

    /** Whether this file is there, as a file. As [dir]. */
    fun file(f: File?, timeoutMs: Long = TIMEOUT_MS): State =
        if (f == null) State.GONE else probe({ f.isFile }, timeoutMs)

    /**
     * NO_ANSWER counts as false here, just like GONE.
     */
    fun isDirectory(f: File?, timeoutMs: Long = TIMEOUT_MS) = dir(f, timeoutMs) == State.THERE

    fun isFile(f: File?, timeoutMs: Long = TIMEOUT_MS) = file(f, timeoutMs) == State.THERE

    /**
     * First of these folders that is there, or null if none answered that
     * it is within the deadline.
     */
    fun firstThere(vararg folders: File): File? =
        folders.firstOrNull { isDirectory(it) }

    /**
     * Each call waits up to timeoutMs, so a caller that chains several probes can wait that long
     * for each one.
     */
    internal fun probe(ask: () -> Boolean, timeoutMs: Long): State =
        try {
            if (pool.submit(Callable { ask() }).get(timeoutMs, TimeUnit.MILLISECONDS)) State.THERE else State.GONE
        } catch (e: TimeoutException) {
            // The question is left running on its thread; only the wait ends here.
            State.NO_ANSWER
        } catch (e: Exception) {
            // A question that throws, or a wait that is interrupted, is taken as GONE.
            State.GONE
        }

    /** What to say when a drive which once held the file does not answer. */
    fun unreachable(f: File): String =
        "${f.absolutePath} cannot be reached — a drive that is not connected?"
}
