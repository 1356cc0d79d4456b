/*
 * Three transport states, each with a fixed label; the OFFLINE label is all uppercase.
 */
package tn.smartplus.mvr.model

enum class ActiveTransport(val label: String) {
    API("API / Internet"),
    LOCAL("Point d'accès"),
    OFFLINE("HORS LIGNE")
}
