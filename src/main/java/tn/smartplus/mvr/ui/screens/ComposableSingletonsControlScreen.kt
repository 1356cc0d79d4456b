/*
 * Holds fixed pieces of the control screen's UI as top-level composable lambdas, so each is built
 * once and reused instead of being rebuilt on every recomposition. None of them captures state or
 * parameters, so each always draws the same French text, icon and styling. Plain `() -> Unit`
 * values fill text or label slots. The `RowScope` ones are meant for row-based content such as
 * button bodies, where icon, spacer and text are laid out side by side.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tn.smartplus.mvr.ui.theme.SlateNavy
import tn.smartplus.mvr.ui.theme.TealPrimary

internal val noLocalProfileText: @Composable () -> Unit = { Text(text = "Aucun profil local configur\u00e9", fontStyle = FontStyle.Italic) }

/**
 * Both section headers share the 11sp bold style and differ only in their theme colour, which lets
 * the two lists be told apart.
 */
internal val cloudModulesHeader: @Composable () -> Unit = { Text(text = "MODULES CLOUD", color = TealPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

internal val localProfilesHeader: @Composable () -> Unit = { Text(text = "PROFILS LOCAUX", color = SlateNavy, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

internal val noTargetText: @Composable () -> Unit = { Text(text = "Aucune cible disponible") }

/**
 * The up and down activate contents match except for the arrow icon: an 18dp icon, then a 6dp gap
 * before the label.
 */
internal val activateUpContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.ArrowUpward, contentDescription = null, modifier = Modifier.size(18.dp))
Spacer(Modifier.width(6.dp))
Text(text = "Activer \u2191") }

/**
 * Stop contents are text only, unlike the activate variants, so the content changes width when
 * switching between them.
 */
internal val stopUpContent: @Composable RowScope.() -> Unit = { Text(text = "Arr\u00eater") }

internal val activateDownContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.ArrowDownward, contentDescription = null, modifier = Modifier.size(18.dp))
Spacer(Modifier.width(6.dp))
Text(text = "Activer \u2193") }

internal val stopDownContent: @Composable RowScope.() -> Unit = { Text(text = "Arr\u00eater") }

/**
 * The text colour is fixed to white rather than taken from the theme, so contrast depends on the
 * background the caller gives the container.
 */
internal val stopBothContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.Stop, contentDescription = null)
Spacer(Modifier.width(8.dp))
Text(text = "\u25A0 ARR\u00CATER LES DEUX SORTIES", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }

internal val refreshStateContent: @Composable RowScope.() -> Unit = { Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
Spacer(Modifier.width(8.dp))
Text("Actualiser l'\u00E9tat") }

/**
 * The colour is read from `MaterialTheme` at composition time, so it follows the active colour
 * scheme.
 */
internal val cloudTimerInfoText: @Composable () -> Unit = { Text(text = "\u2139\uFE0F La temporisation libre et les impulsions ne sont pas disponibles via l'API Cloud (relay_on V88 dure 10 s par d\u00E9faut). Pour une temporisation personnalis\u00E9e, basculez en mode Point d'acc\u00E8s local.", modifier = Modifier.padding(10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }

internal val activateForLabel: @Composable () -> Unit = { Text(text = "Activer pendant") }

internal val activateInLabel: @Composable () -> Unit = { Text("Activer dans") }

/**
 * The 1 to 604800 range is only label text; nothing here checks the value entered.
 */
internal val durationSecondsLabel: @Composable () -> Unit = { Text("Dur\u00E9e en secondes (1 \u00E0 604800)") }

internal val startTimerContent: @Composable RowScope.() -> Unit = { Text(text = "Lancer la temporisation") }
