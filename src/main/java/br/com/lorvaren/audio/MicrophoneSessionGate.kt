/*
 * Lets only one microphone session run at a time: each block runs while holding one shared mutex.
 */
package br.com.lorvaren.audio

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object MicrophoneSessionGate {
    private val mutex = Mutex()

    suspend fun <T> withMicrophone(block: suspend () -> T): T {
        mutex.withLock {
            return block()
        }
    }
}
