/*
 * Holds the colors, icon and title that style one command alert.
 */
package tn.smartplus.mvr.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class CommandAlertUi(
    val bgColor: Color,
    val textColor: Color,
    val icon: ImageVector,
    val title: String
)
