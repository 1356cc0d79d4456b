package tn.smartplus.mvr.ui.screens

/**
 * tag holds a BCP 47 language tag, with or without a region.
 */
enum class VoiceLanguage(val tag: String, val label: String) {
    TUNISIAN("ar-TN", "Tounsi — تونسي"),
    ARABIC("ar", "العربية"),
    FRENCH("fr-FR", "Français")
}
