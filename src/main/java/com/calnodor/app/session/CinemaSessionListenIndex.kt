/*
 * Passes indexNow's possibly-null fingerprint index for the id straight through.
 */
package com.calnodor.app.session

import com.calnodor.core.FingerprintIndex

internal suspend fun CinemaSession.fingerprintIndexFor(id: String): FingerprintIndex? = indexNow(id)
