package com.calnodor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.calnodor.app.cloud.Catalog

/**
 * The 💬 comment count of a track, shown inside a card's button row.
 */
@Composable
internal fun RowScope.CommentCount(track: Catalog.Track) {
    // The value is shown unformatted after the emoji, e.g. "💬 3".
    Text("💬 ${track.comments}")
}
