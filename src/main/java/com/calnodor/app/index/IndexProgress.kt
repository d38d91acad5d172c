/*
 * Indexing progress as a fraction, with an optional error defaulting to null.
 */
package com.calnodor.app.index

data class IndexProgress(val fraction: Float, val error: String? = null)
