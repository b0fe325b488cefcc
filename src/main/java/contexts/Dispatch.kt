package contexts

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

object Dispatch {
    @JvmField
    val DEFAULT: CoroutineContext = Dispatchers.Default
}
