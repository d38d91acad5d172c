package com.calnodor.app.cloud

import android.content.Context
import com.calnodor.app.data.Library
import com.calnodor.core.FingerprintIndex

/**
 * Asks the catalog for a version matching this title's fingerprint and stores
 * its id on the title (0 when there is no match). Failures are ignored.
 */
suspend fun precheckTitle(app: Context, titleId: String, index: FingerprintIndex) {
    // Any exception from the lookup returns early and leaves the stored title untouched.
    val match = runCatching { Catalog.findVersion(app, index) }.getOrElse { return }
    val library = Library.get(app)
    val title = library.get(titleId) ?: return
    // A null match stores 0, overwriting any earlier version id.
    library.put(title.copy(catalogVersionId = match?.version?.id ?: 0L))
}
