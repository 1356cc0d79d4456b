/*
 * Lets the user pick a dictation language, keeps that choice in shared preferences, and builds a
 * speech-recognition intent for it. rememberVoiceLanguage reads the saved tag once into Compose
 * state and writes it back whenever the state changes. VoiceLanguageSelector only reports a pick
 * through its callback, so the caller must put the pick into that state for it to be saved.
 */
package tn.smartplus.mvr.ui.screens

import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext

/**
 * The tag is sent as the recognizer language and stored as the preference value; the label is the
 * text shown in the selector.
 */
enum class VoiceLanguage(val tag: String, val label: String) {
    TUNISIAN("ar-TN", "Tounsi — تونسي"),
    ARABIC("ar", "العربية"),
    FRENCH("fr-FR", "Français")
}

/**
 * Sélection de la langue de DICTÉE (reconnaissance vocale), choisie
 * globalement et persistée dans les préférences.
 */
@Composable
fun rememberVoiceLanguage(): MutableState<VoiceLanguage> {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("voice_language", Context.MODE_PRIVATE) }
    // Read only on first composition. A stored tag that matches no entry falls back to TUNISIAN,
    // so a saved "de" yields TUNISIAN.
    val state = remember {
        mutableStateOf(
            VoiceLanguage.entries.firstOrNull {
                it.tag == prefs.getString("tag", "ar-TN")
            } ?: VoiceLanguage.TUNISIAN,
        )
    }
    // Keyed on the value, so it runs again after each change and also writes the initial value
    // once; apply() saves in the background.
    LaunchedEffect(state.value) { prefs.edit().putString("tag", state.value.tag).apply() }
    return state
}

/** Sélecteur compact (bouton → menu déroulant). */
@Composable
fun VoiceLanguageSelector(selected: VoiceLanguage, onSelect: (VoiceLanguage) -> Unit) {
    // Menu visibility is local to this selector; picking an entry or dismissing the menu closes
    // it.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        OutlinedButton(onClick = { open = true }) { Text("Langue de dictée : ${selected.label}") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            VoiceLanguage.entries.forEach { lang ->
                DropdownMenuItem(text = { Text(lang.label) }, onClick = { onSelect(lang); open = false })
            }
        }
    }
}

/** Intent SpeechRecognizer paramétré par la langue choisie. */
fun voiceIntent(language: VoiceLanguage, prompt: String): Intent =
    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // The enum's tag picks the recognition language, so FRENCH sends "fr-FR".
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.tag)
        putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
        // Plusieurs hypothèses de reconnaissance.
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
    }
