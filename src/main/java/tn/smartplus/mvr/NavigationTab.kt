/*
 * Lists six navigation tabs, each paired with a fixed label string.
 */
package tn.smartplus.mvr

enum class NavigationTab(val label: String) {
    CONTROL("Commande"),
    PLANNING("Planning"),
    SHARING("Partage"),
    SETTINGS("Réglages"),
    DIAGNOSTIC("Diagnostic"),
    CONNECT("Connexion")
}
