/*
 * Session phases; startSession publishes LISTENING, and caught non-cancellation failures publish
 * ERROR.
 */
package com.calnodor.app.session

enum class Phase { IDLE, PREPARING, LISTENING, PLAYING, ERROR }
