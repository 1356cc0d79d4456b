/*
 * One entry of ExternalChannels.items, giving a channel's activation, version and configuration
 * flags.
 */
package tn.smartplus.mvr.model

data class ExternalChannel(
    val canal: String = "",
    val active: Boolean = false,
    val version: Int = 0,
    val configuree: Boolean = false
)
