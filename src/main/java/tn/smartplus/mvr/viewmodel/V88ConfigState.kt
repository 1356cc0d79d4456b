/*
 * Six configuration states; this code attaches no transitions or data.
 */
package tn.smartplus.mvr.viewmodel

enum class V88ConfigState {
    IDLE,
    STAGING,
    RESTARTING,
    SUCCESS,
    ERROR,
    RESCUE_REQUIRED
}
