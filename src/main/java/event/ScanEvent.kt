/*
 * An empty open type for scan events handed to service clients.
 */
package event

open class ScanEvent
