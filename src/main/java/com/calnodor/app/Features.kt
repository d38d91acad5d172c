package com.calnodor.app

/**
 * Compile-time feature flags.
 */
object Features {
    /**
     * Catalog feature; switched off.
     */
    const val CATALOG = false
}
