/*
 * Loads the library's index for a title, looked up by its id.
 */
package com.calnodor.app.session

import com.calnodor.app.data.Library
import com.calnodor.app.data.Title

internal fun loadTitleIndex(lib: Library, title: Title) = lib.loadIndex(title.id)
