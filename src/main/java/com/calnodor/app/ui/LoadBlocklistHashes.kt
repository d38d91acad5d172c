/*
 * Returns the blocklist hash strings for a title, as given by Blocklist.hashesOf.
 */
package com.calnodor.app.ui

import android.content.Context
import com.calnodor.app.cloud.Blocklist
import com.calnodor.app.data.Title

internal suspend fun loadBlocklistHashes(context: Context, title: Title): List<String> =
    Blocklist.hashesOf(context, title)
