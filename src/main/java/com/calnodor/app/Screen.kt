/*
 * Defines seven fixed enum constants, one per named app screen.
 */
package com.calnodor.app

enum class Screen { LIBRARY, IMPORT, SESSION, PACK, YUM, UPLOAD, SEARCH }
