/*
 * Holds one slot's handler, which is null until assigned and may be any object.
 */
package slots

class SurfaceSlot {
    @JvmField
    var handler: Any? = null
}
