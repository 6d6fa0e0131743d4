/*
 * Stand-in for the unserved Anko library (org.jetbrains.anko, anko-commons): only the async members
 * this app calls. doAsync really runs the task on a shared background executor and returns its
 * Future; uiThread posts to the main Looper and skips the call when the receiver the task was
 * started on has already been garbage-collected.
 */
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** What a doAsync task runs in: a weak reference to the receiver doAsync was called on. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** Daemon threads, so pending tasks never keep the process from exiting. */
private val backgroundExecutor: ExecutorService =
        Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors()) { runnable ->
            Thread(runnable, "doAsync").apply { isDaemon = true }
        }

/** Prints what a task threw; the default handler of doAsync. */
private val printThrowable: (Throwable) -> Unit = { throwable -> throwable.printStackTrace() }

/**
 * Runs task on the background executor. A throwable escaping the task goes to exceptionHandler
 * (by default it is printed) and the returned Future then completes normally.
 */
fun <T> T.doAsync(
        exceptionHandler: ((Throwable) -> Unit)? = printThrowable,
        task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try {
            context.task()
        } catch (throwable: Throwable) {
            exceptionHandler?.invoke(throwable)
        }
    }
}

/**
 * Posts f to the main thread with the receiver of doAsync. Returns false, and posts nothing, when
 * the receiver is already gone; once posted, the call holds the receiver until it runs.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    Handler(Looper.getMainLooper()).post { f(ref) }
    return true
}
