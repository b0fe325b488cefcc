package contexts

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object Dispatch {
    @JvmField
    val DEFAULT: CoroutineContext = EmptyCoroutineContext
}
