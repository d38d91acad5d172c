/*
 * Builds the in-app legal screens from the manifest that LegalDocs supplies for the current
 * context and app language. DocsList renders one clickable entry per document, and both DocsScreen
 * and ConsentScreen embed it. DocScreen parses a document's HTML once per DocRef and sorts link
 * clicks: internal document links go back out through onOpen, and anything else goes to the
 * platform URI handler. Navigation, going back and recording acceptance are all left to the
 * caller's callbacks, and the screens keep no state apart from scroll position.
 */
package com.calnodor.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.calnodor.app.R
import com.calnodor.app.legal.LegalDocs

// In-app legal views: the consent screen (wording switches to "updated"
// when `updated` is set), the document list, and a full document view
// (rendered from HTML; its <a> links can point to other documents via the
// "umoovy-doc:" scheme or to external URLs).

@Composable
fun DocsList(onOpen: (DocRef) -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // The manifest and language are read again on every composition of this list, because nothing
    // here is remembered.
    val manifest = LegalDocs.get(ctx)
    val lang = LegalDocs.appLang()
    Column(modifier) {
        // Entries appear in manifest order, and an empty manifest leaves an empty column. The
        // opened DocRef carries d.langFor(lang) rather than the app language itself, so the entry
        // decides which language is actually opened.
        manifest.docs.forEach { d ->
            Text(
                "${d.title(lang)} →",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(DocRef(d.kind, d.langFor(lang))) }
                    .padding(vertical = 10.dp)
            )
        }
    }
}

// Standalone document list. System back and the back button both call onBack.
@Composable
fun DocsScreen(onOpen: (DocRef) -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←") }
            Text(stringResource(R.string.legal_title), style = MaterialTheme.typography.headlineSmall)
        }
        // No modifier is passed, so the list takes its default size inside the scrolling column.
        DocsList(onOpen = onOpen)
    }
}

@Composable
fun DocScreen(doc: DocRef, onOpen: (DocRef) -> Unit, onBack: () -> Unit) {
    // System back and the back button call onBack. Links to other
    // documents go through onOpen.
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val primary = MaterialTheme.colorScheme.primary
    // Keyed only on doc, so the HTML is parsed again only when another document is opened, and the
    // link colour and callbacks are the ones captured at that moment.
    val body = remember(doc) {
        AnnotatedString.fromHtml(
            LegalDocs.get(ctx).html(doc.kind, doc.lang),
            linkStyles = TextLinkStyles(
                SpanStyle(textDecoration = TextDecoration.Underline, color = primary)
            ),
            linkInteractionListener = { link ->
                val url = (link as? LinkAnnotation.Url)?.url ?: return@fromHtml
                if (url.startsWith("umoovy-doc:")) {
                    // For example, "umoovy-doc:terms/en" becomes "terms/en", which splits into
                    // kind "terms" and language "en". Only the first two parts are used.
                    val (k, l) = url.removePrefix("umoovy-doc:").split("/")
                    onOpen(DocRef(k, l))
                } else {
                    // Any exception from openUri, such as having no app to handle the URL, is
                    // discarded, so the click then has no effect.
                    runCatching { uriHandler.openUri(url) }
                }
            }
        )
    }
    // Only the text scrolls, so the back button stays visible at the top.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp)
    ) {
        TextButton(onClick = onBack) { Text("←") }
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        )
    }
}

@Composable
fun ConsentScreen(updated: Boolean, onOpen: (DocRef) -> Unit, onAccept: () -> Unit) {
    // Unlike the two screens above, this one registers no BackHandler, so it is left through
    // onAccept or by opening a document through onOpen.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Spacer(Modifier.size(12.dp))
        Image(
            painter = painterResource(R.drawable.muvi_hello),
            contentDescription = null,
            modifier = Modifier.size(130.dp)
        )
        // The updated flag picks the title and the text below from separate string resources.
        Text(
            stringResource(if (updated) R.string.consent_updated_title else R.string.consent_title),
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center
        )
        Text(
            stringResource(if (updated) R.string.consent_updated_text else R.string.consent_text),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
        HorizontalDivider()
        // Documents opened from here go through the same onOpen as on the standalone list.
        DocsList(onOpen = onOpen, modifier = Modifier.fillMaxWidth())
        HorizontalDivider()
        // onAccept is invoked directly, and the acceptance itself is saved by the caller.
        Button(
            onClick = onAccept,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
        ) { Text(stringResource(R.string.consent_accept)) }
    }
}
