/*
 * Marker that SynchronizedLazy holds until its value is computed.
 */
package app.lazy

object UninitializedValue
