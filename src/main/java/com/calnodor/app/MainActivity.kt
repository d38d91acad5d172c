/*
 * Hosts the Compose UI and gates session start and the Yum screen behind runtime permission
 * checks. On a fresh start it keeps a valid pack link from the launching intent, then initialises
 * the session, resumes indexing and starts the blocklist before setting content. startSession and
 * askMicThen store what is pending in fields and launch one shared permission request, whose
 * callback reads those fields to start the session, raise yumRequested or show a denial toast.
 */
package com.calnodor.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import com.calnodor.app.cloud.Blocklist
import com.calnodor.app.index.Indexer
import com.calnodor.app.pack.Packs
import com.calnodor.app.session.CinemaSession
import com.calnodor.app.session.SessionService
import com.calnodor.app.ui.AppViewModel
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.ExperimentalTextApi

class MainActivity : ComponentActivity() {

    internal val viewModel: AppViewModel by viewModels()
    /**
     * Title waiting on the permission result; startSession sets it and the callback clears it.
     */
    private var pendingTitleId: String? = null

    /** Set while a mic request for the Yum screen is pending. */
    private var pendingYum: Boolean = false

    /** Pack link from the launching intent, waiting to be opened. */
    internal val packLink: MutableState<String?> = mutableStateOf(null)

    /**
     * Raised by the permission callback after a mic grant for the Yum screen; yumEffect lowers it
     * again.
     */
    internal val yumRequested = mutableStateOf(false)

    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val titleId = pendingTitleId
        // Both pending fields are cleared before branching so a later result cannot reuse them; a
        // pending title takes precedence over a Yum request.
        pendingTitleId = null
        val wantYum = pendingYum
        pendingYum = false
        // A permission left out of the request (already granted) counts as its current grant.
        val micOk = grants[Manifest.permission.RECORD_AUDIO] ?: granted(Manifest.permission.RECORD_AUDIO)
        when {
            micOk && titleId != null -> SessionService.start(this, titleId)
            micOk && wantYum -> yumRequested.value = true
            // The toast appears only when the mic was refused and something was pending.
            titleId != null || wantYum ->
                Toast.makeText(this, getString(R.string.mic_denied), Toast.LENGTH_LONG).show()
        }
    }

    private fun granted(permission: String) = ContextCompat.checkSelfPermission(this, permission) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED

    /** Runs [then] if the mic is granted, otherwise asks for it. */
    internal fun askMicThen(then: () -> Unit) {
        if (granted(Manifest.permission.RECORD_AUDIO)) then() else {
            // Once the mic is granted, the callback raises yumRequested rather than calling then.
            pendingYum = true // reuse the mic-grant flow
            permissions.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takePackLink(intent)
    }

    private fun takePackLink(intent: Intent?) {
        // Only links that Packs.parseLink accepts are kept; anything else leaves the current
        // packLink untouched.
        val link = intent?.dataString?.takeIf { Packs.parseLink(it) != null }
        if (link != null) packLink.value = link
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation so that the same intent's link is not taken a second time.
        if (savedInstanceState == null) takePackLink(intent)
        CinemaSession.init(this)
        // Resume indexing left unfinished.
        Indexer.resumeUnfinished(this)
        // Start the title blocklist.
        Blocklist.start(this)
        setContent {
            MaterialTheme(colorScheme = CinemaColors, typography = BrandTypography) {
                MainScreenContent(this)
            }
        }
    }

    internal fun startSession(titleId: String) {
        // Blocked titles never start a session.
        val title = viewModel.library[titleId]
        // A title missing from the library skips the blocklist check and goes on to the permission
        // step.
        if (title != null && Blocklist.blocked(title)) {
            Toast.makeText(this, getString(R.string.blocked_title), Toast.LENGTH_LONG).show()
            return
        }
        val required = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }.filterNot(::granted)
        if (required.isEmpty()) {
            SessionService.start(this, titleId)
        } else {
            pendingTitleId = titleId
            permissions.launch(required.toTypedArray())
        }
    }
}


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
@OptIn(ExperimentalTextApi::class)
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
private fun cinemaTypography() = Typography().let { base ->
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

/**
 * Built once and shared by every setContent call; declared after Nunito, which it reads.
 */
private val BrandTypography = cinemaTypography()
