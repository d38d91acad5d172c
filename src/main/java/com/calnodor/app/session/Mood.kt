/*
 * Four moods held in session state; both shown failure handlers publish WOW.
 */
package com.calnodor.app.session

enum class Mood { LISTEN, JOY, SLEEPY, WOW }
