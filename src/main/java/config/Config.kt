/*
 * Declares how options are copied from a config holder into a builder, plus two empty open types.
 */
package config

import camera.ConfigBuilder
import camera.ConfigHolder

interface OptionUnpacker {
    fun unpack(config: ConfigHolder, builder: ConfigBuilder)
}

open class TypeSource

open class UnitSource
