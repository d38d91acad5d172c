/*
 * Routes the main activity between its screens and legal overlays. It collects the session, title
 * list, import and indexing flows as state, and keeps the current screen and open overlays in
 * saveable state. It composes either the settings screen or the one main screen chosen by
 * `screen`, then composes the consent gate, docs list, single document and rights notice after it.
 * Screen changes come from button callbacks and from effects that react to activity requests,
 * import completion and session phase. All of these write the shared `screenState`.
 */
package com.calnodor.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calnodor.app.data.Title
import com.calnodor.app.index.Indexer
import com.calnodor.app.legal.LegalDocs
import com.calnodor.app.session.CinemaSession
import com.calnodor.app.session.Phase
import com.calnodor.app.session.SessionService
import com.calnodor.app.ui.ConsentScreen
import com.calnodor.app.ui.DocRef
import com.calnodor.app.ui.DocScreen
import com.calnodor.app.ui.DocsScreen
import com.calnodor.app.ui.ImportScreen
import com.calnodor.app.ui.LibraryScreen
import com.calnodor.app.ui.PackScreen
import com.calnodor.app.ui.RightsNotice
import com.calnodor.app.ui.SearchScreen
import com.calnodor.app.ui.SessionScreen
import com.calnodor.app.ui.SettingsScreen
import com.calnodor.app.ui.UploadScreen
import com.calnodor.app.ui.YumScreen

/**
 * Screen router with the legal overlays, wired to [CinemaSession], [SessionService], the view model
 * and [Indexer].
 */
internal class MainActivityContent(private val activity: MainActivity) : @Composable () -> Unit {
    /**
     * Each composition reads live state. The activity's request values key the effects below, so a
     * new request re-runs its effect.
     */
    @Composable
    override fun invoke() {
        // The `State` object itself is kept, not just its value, because the pack-link and
        // session-phase effects take it and read the current value when they run.
        val session = CinemaSession.state.collectAsStateWithLifecycle()
        val sessionState by session
        val titles by activity.viewModel.titles.collectAsStateWithLifecycle()
        // Kept as `State` for the same reason: `importDoneEffect` reads the latest import state
        // rather than the value from this composition.
        val importUi = activity.viewModel.importState.collectAsStateWithLifecycle()
        val imp by importUi
        val progress by Indexer.progress.collectAsStateWithLifecycle()

        var showSettings by rememberSaveable { mutableStateOf(false) }
        val docs = LegalDocs.get(activity)
        // Uses plain `remember`, so after recreation it starts again from the value stored in
        // `LegalDocs`. Accepting updates both that store and this field.
        var consentVersion by remember { mutableStateOf(docs.acceptedVersion) }
        var showDocs by rememberSaveable { mutableStateOf(false) }
        // A string is stored so `rememberSaveable` can keep the open document. A `DocRef` with
        // kind `a` and lang `b` becomes `"a/b"`.
        var docKey by rememberSaveable { mutableStateOf<String?>(null) } // "kind/lang" open doc
        val openDoc: (DocRef) -> Unit = { docKey = "${it.kind}/${it.lang}" }
        var showRights by rememberSaveable { mutableStateOf(false) }
        // The initial value is computed only on the first composition and is restored after
        // recreation. An already running session opens straight into SESSION.
        val screenState = rememberSaveable { mutableStateOf(if (sessionState.phase != Phase.IDLE) Screen.SESSION else Screen.LIBRARY) }
        var screen by screenState
        var uploadTitleId by rememberSaveable { mutableStateOf<String?>(null) }

        // Requests from the activity (yum, shared pack link) open their screens.
        LaunchedEffect(activity.yumRequested.value) { activity.yumEffect(screenState) }
        // Keyed on the link value, so each new shared link runs the effect once.
        LaunchedEffect(activity.packLink.value) { activity.packLinkEffect(session, screenState) }

        // A finished import goes back to the library, where the new title is.
        LaunchedEffect(imp.done) {
            // Keyed on `imp.done`, so the effect runs when that flag changes.
            activity.importDoneEffect(importUi, screenState)
        }

        // The session was started/changed elsewhere → show it; once it is idle again, back to the
        // library.
        LaunchedEffect(sessionState.phase, block = SessionScreenEffect(session, screenState))

        // Back from the import screen (while not busy) returns to the Library; while busy it is refused.
        BackHandler(enabled = screen == Screen.IMPORT) {
            // The handler stays enabled while busy, so the press is consumed and nothing happens.
            if (!imp.busy) {
                activity.viewModel.resetImport()
                screen = Screen.LIBRARY
            }
        }
        // Sub-overlays close before the screen beneath them does.
        BackHandler(enabled = showSettings) { showSettings = false }

        // Settings replaces the main screen without changing `screen`, so closing it shows the
        // same screen again.
        if (showSettings) {
            SettingsScreen(
                state = sessionState,
                onSyncStep = SetSyncStepAction(CinemaSession), onLatency = NudgeHeadphoneLatencyAction(CinemaSession), onShowDebug = SetShowDebugAction(CinemaSession),
                onLegal = { showDocs = true },
                onOffset = nudgeManualOffsetRef(CinemaSession),
                onBack = { showSettings = false },
            )
        } else when (screen) {
            Screen.LIBRARY -> LibraryScreen(
                titles = titles,
                onAdd = { showRights = true },
                onPack = { screen = Screen.PACK },
                onYum = { activity.askMicThen { screen = Screen.YUM } },
                onSearch = { screen = Screen.SEARCH },
                onUpload = { t: Title -> uploadTitleId = t.id; screen = Screen.UPLOAD },
                onStart = { t: Title -> activity.startSession(t.id) },
                onDelete = deleteRef(activity.viewModel),
                onSettings = { showSettings = true },
                preparing = progress,
            )
            // The title is looked up by saved id on every composition.
            Screen.UPLOAD -> {
                val title = titles.firstOrNull { it.id == uploadTitleId }
                // If no title has that id, for example after a delete, `libraryEffect` runs once
                // instead of showing an empty upload screen.
                if (title == null) { LaunchedEffect(Unit) { libraryEffect(screenState) } }
                else UploadScreen(title = title, onBack = { screen = Screen.LIBRARY })
            }
            // The screen is set to LIBRARY before the session starts. The session-phase effect
            // then decides whether to show SESSION.
            Screen.SEARCH -> SearchScreen(
                onWatch = { t: Title -> screen = Screen.LIBRARY; activity.startSession(t.id) },
                onBack = { screen = Screen.LIBRARY },
            )
            // Both exits clear `packLink`. Otherwise a later visit would start from the stale link
            // and that link would not count as a new request.
            Screen.PACK -> PackScreen(
                initialUrl = activity.packLink.value,
                onDone = { activity.packLink.value = null; screen = Screen.LIBRARY },
                onBack = { activity.packLink.value = null; screen = Screen.LIBRARY },
            )
            Screen.YUM -> YumScreen(
                onStart = { t: Title -> screen = Screen.LIBRARY; activity.startSession(t.id) },
                onBack = { screen = Screen.LIBRARY },
            )
            // The on-screen back resets the import without checking `busy`, unlike the system back
            // handler above.
            Screen.IMPORT -> ImportScreen(
                state = imp,
                onMoviePicked = moviePickedRef(activity.viewModel), onTranslationFilePicked = translationFilePickedRef(activity.viewModel), onUseMovieTranslation = useTranslationFromMovieRef(activity.viewModel),
                onTranslation = selectTranslationRef(activity.viewModel), onName = setNameRef(activity.viewModel), onAnalyze = analyzeRef(activity.viewModel),
                onBack = { activity.viewModel.resetImport(); screen = Screen.LIBRARY },
            )
            // Stopping goes through `SessionService` with the activity. The screen returns to
            // LIBRARY only through the phase effect.
            Screen.SESSION -> SessionScreen(
                state = sessionState,
                onNudge = nudgeManualOffsetRef(CinemaSession), onMismatch = ReportMismatchAction(CinemaSession),
                onStop = { SessionService.stop(activity) },
                onTrack = SwitchTrackAction(CinemaSession),
                onSettings = { showSettings = true },
                onSetPosition = SetFilmPositionAction(CinemaSession),
                onResumeAuto = ResumeAutoAction(CinemaSession), onTogglePause = TogglePauseAction(CinemaSession),
                onSeekBy = SeekByAction(CinemaSession),
            )
        }

        // Consent gate shown until the current legal version is accepted.
        if (consentVersion != docs.version) {
            // While the gate is shown and no document is open, back closes the activity instead of
            // reaching the screen underneath.
            BackHandler(docKey == null) { activity.finish() }
            // `updated` is true when some earlier version was accepted, as opposed to a first
            // acceptance.
            ConsentScreen(
                updated = consentVersion != null,
                onOpen = openDoc,
                onAccept = {
                    docs.acceptedVersion = docs.version
                    consentVersion = docs.version
                },
            )
        }
        // The docs list is opened from settings and is independent of the consent gate.
        if (showDocs) DocsScreen(onOpen = openDoc, onBack = { showDocs = false })
        // Only the first two parts of the split are used as kind and lang.
        docKey?.split("/")?.let { (k, l) ->
            DocScreen(DocRef(k, l), onOpen = openDoc, onBack = { docKey = null })
        }
        // The rights notice comes before every import: Add shows it, and only Done resets the
        // import and opens the IMPORT screen.
        if (showRights) RightsNotice(
            onDone = { showRights = false; activity.viewModel.resetImport(); screen = Screen.IMPORT },
        )
    }
}
