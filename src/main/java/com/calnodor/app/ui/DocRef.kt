/*
 * Pairs a kind string with a language string as one value.
 */
package com.calnodor.app.ui

/**
 * Equality and hashing compare both kind and lang.
 */
data class DocRef(val kind: String, val lang: String)
