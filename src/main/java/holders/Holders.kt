/*
 * Small mutable holders, and a helper that always throws the lateinit error for the given property
 * name.
 */
package holders

open class SingleShotFlag {
    @JvmField
    var fired = false
}

open class ServiceHolder(@JvmField var service: Any?)

object ContextHolder {
    @JvmStatic
    fun requireInitialized(name: String) {
        throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")
    }
}
