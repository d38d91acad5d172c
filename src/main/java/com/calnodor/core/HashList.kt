package com.calnodor.core

/**
 * Compact, append-only hash storage: two parallel IntArrays that double on demand.
 */
class HashList(initialCapacity: Int = 1024) {
    var hashes = IntArray(initialCapacity)
        private set
    var frames = IntArray(initialCapacity)
        private set
    var size = 0
        private set

    fun add(hash: Int, frame: Int) {
        if (size == hashes.size) {
            // Only the first size entries are valid. Growth replaces both arrays, so held
            // references go stale.
            hashes = hashes.copyOf(size * 2)
            frames = frames.copyOf(size * 2)
        }
        hashes[size] = hash
        frames[size] = frame
        size++
    }
}
