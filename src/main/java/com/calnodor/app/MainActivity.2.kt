package com.calnodor.app

import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

// App palette; every role not set here keeps the Material3 dark default.
private val CinemaColors = darkColorScheme(
    primary = Color(0xFF9B6BFF),
    onPrimary = Color(0xFF140F1F),
    primaryContainer = Color(0xFF5B2BC6),
    onPrimaryContainer = Color.White,
    secondaryContainer = Color(0xFF3A2266),
    onSecondaryContainer = Color.White,
    background = Color(0xFF140F1F),
    surface = Color(0xFF140F1F),
    surfaceVariant = Color(0xFF241B36),
    onSurfaceVariant = Color(0xFFCFC8DE),
    error = Color(0xFFFF7FA6),
    onError = Color(0xFF140F1F),
    outline = Color(0xFF8F86A6),
)

// One variable font resource per weight; pin the wght variation axis per weight so each
// weight actually renders.
private val Nunito = FontFamily(
    listOf(400, 600, 700, 800, 900).map { weight ->
        Font(
            resId = R.font.nunito,
            weight = FontWeight(weight),
            variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
        )
    }
)

// Nunito for every text style with a fixed weight per tier. Sizes are inherited from
// Material3's defaults.
private val BrandTypography = Typography().let { base ->
    fun TextStyle.brand(weight: FontWeight) = copy(fontFamily = Nunito, fontWeight = weight)
    // Every Material3 style is listed here, so none falls back to the default font. Weights step
    // down by tier: display and headline use Black (900), titles and labelLarge use ExtraBold
    // (800), the smaller labels use Bold (700) and body text uses Normal (400). Each of these
    // matches a weight registered in Nunito. A weight outside that list would make the platform
    // pick the nearest registered face instead.
    Typography(
        displayLarge = base.displayLarge.brand(FontWeight.Black),
        displayMedium = base.displayMedium.brand(FontWeight.Black),
        displaySmall = base.displaySmall.brand(FontWeight.Black),
        headlineLarge = base.headlineLarge.brand(FontWeight.Black),
        headlineMedium = base.headlineMedium.brand(FontWeight.Black),
        headlineSmall = base.headlineSmall.brand(FontWeight.Black),
        titleLarge = base.titleLarge.brand(FontWeight.ExtraBold),
        titleMedium = base.titleMedium.brand(FontWeight.ExtraBold),
        titleSmall = base.titleSmall.brand(FontWeight.ExtraBold),
        bodyLarge = base.bodyLarge.brand(FontWeight.Normal),
        bodyMedium = base.bodyMedium.brand(FontWeight.Normal),
        bodySmall = base.bodySmall.brand(FontWeight.Normal),
        labelLarge = base.labelLarge.brand(FontWeight.ExtraBold),
        labelMedium = base.labelMedium.brand(FontWeight.Bold),
        labelSmall = base.labelSmall.brand(FontWeight.Bold),
    )
}
