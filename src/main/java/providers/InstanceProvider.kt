/*
 * Another name for the value provider interface, with no behavior of its own.
 */
package providers

typealias InstanceProvider = inject.ValueProvider
