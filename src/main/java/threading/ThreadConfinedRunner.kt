/*
 * Exposes a per-thread Boolean flag, which reads null on each thread until set.
 */
package threading

open class ThreadConfinedRunner {
    @JvmField
    val flag = ThreadLocal<Boolean>()
}
