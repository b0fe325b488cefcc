/*
 * Open class that keeps a nullable Android Context in a mutable field.
 */
package xray

import android.content.Context

open class XrayService(@JvmField var context: Context?)
