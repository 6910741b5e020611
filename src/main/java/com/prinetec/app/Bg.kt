/*
 * Background work for the screens and the service: run hands a block's Result back on the main
 * thread, exec fires and forgets, main is the main-looper Handler.
 */
package com.prinetec.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object Bg {
    val main = Handler(Looper.getMainLooper())
    private val pool = Executors.newCachedThreadPool()

    fun <T> run(block: () -> T, done: (Result<T>) -> Unit) {
        pool.execute {
            val r = runCatching(block)
            main.post { done(r) }
        }
    }

    fun exec(block: () -> Unit) {
        pool.execute { runCatching(block) }
    }
}
