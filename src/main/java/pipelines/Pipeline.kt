package pipelines

import kotlinx.coroutines.sync.Mutex

class Pipeline {
    private val mutex = Mutex()

    suspend fun acquire() = mutex.lock()

    fun release(owner: Any?) = mutex.unlock(owner)
}
