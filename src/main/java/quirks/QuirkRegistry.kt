/*
 * Starts with an empty quirk set; the instance can be replaced at any time.
 */
package quirks

import camera.QuirkSet

// The quirks of this device.
object QuirkRegistry {
    @JvmField
    var instance = QuirkSet(ArrayList())
}
