/*
 * An empty open class with no state or behavior.
 */
package settings

open class SettingsHolder
