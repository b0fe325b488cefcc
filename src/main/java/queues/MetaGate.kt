/*
 * An empty open class passed when a handler is set on a queue.
 */
package queues

open class MetaGate
