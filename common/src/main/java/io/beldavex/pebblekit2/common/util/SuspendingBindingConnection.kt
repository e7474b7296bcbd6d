/*
 * Turns Android's callback-based service binding into a suspending call. getOrConnect binds at
 * most once under a mutex, then suspends on a deferred that onServiceConnected completes. A
 * disconnect swaps in a fresh deferred, so later callers wait for the rebind. close resets both
 * the flag and the deferred before unbinding, so the next getOrConnect binds anew.
 */
package io.beldavex.pebblekit2.common.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Binds once to the service that [intentProvider] names and hands out its interface. One
 * [ServiceConnection] serves every bind, so [close] with nothing bound makes Android throw
 * "Service not registered".
 */
class SuspendingBindingConnection<T>(
    private val context: Context,
    private val intentProvider: () -> Intent?,
    private val asInterface: (IBinder) -> T,
) {
    private val mutex = Mutex()
    private var bound = false

    @Volatile
    private var binder = CompletableDeferred<IBinder>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            binder.complete(service)
        }

        // Android binds again by itself; callers wait for that.
        override fun onServiceDisconnected(name: ComponentName?) {
            binder = CompletableDeferred()
        }
    }

    /**
     * Null when the provider gives no intent or the bind fails.
     */
    suspend fun getOrConnect(): T? {
        // The lock stops two concurrent first calls from both calling bindService; the await stays
        // outside it, so callers waiting for the binder hold no lock.
        mutex.withLock {
            if (!bound) {
                val intent = intentProvider() ?: return null
                bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                if (!bound) return null
            }
        }
        return asInterface(binder.await())
    }

    fun close() {
        bound = false
        binder = CompletableDeferred()
        context.unbindService(connection)
    }
}
