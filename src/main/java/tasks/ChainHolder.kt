/*
 * Lets code in the tasks package refer to storage.MultiTask as ChainHolder.
 */
package tasks

typealias ChainHolder = storage.MultiTask
