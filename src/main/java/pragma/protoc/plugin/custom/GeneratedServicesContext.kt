/*
 * Holds the player and partner service name lists as one value.
 */
package pragma.protoc.plugin.custom

data class GeneratedServicesContext(val playerServices: List<String>, val partnerServices: List<String>)
