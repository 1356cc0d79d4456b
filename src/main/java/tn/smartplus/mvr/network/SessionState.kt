/*
 * Session states: logged out, authenticated, or reconnection required.
 */
package tn.smartplus.mvr.network

enum class SessionState {
    LOGGED_OUT,
    AUTHENTICATED,
    RECONNECT_REQUIRED,
}
