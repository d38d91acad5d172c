/*
 * Draws a filled heart when liked or an outline otherwise, with the count as text beside it; it
 * only displays state and takes no click handler.
 */
package com.calnodor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calnodor.app.R

/**
 * Heart icon and like count shown inside a card's button row.
 */
@Composable
internal fun RowScope.LikeCount(liked: Boolean, count: Int) {
    // The description switches between the cat_unlike and cat_like strings together with the icon.
    Icon(if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
        contentDescription = stringResource(if (liked) R.string.cat_unlike
        else R.string.cat_like))
    // The leading space keeps the number apart from the icon in the row.
    Text(" $count")
}
