package tn.smartplus.mvr.network

import tn.smartplus.mvr.model.SnapshotPageResponse

/**
 * Fetches one page of the sync snapshot.
 *
 * GET sync/snapshot?limit={limit}&page_token={pageToken}
 * page_token is only added when pageToken is not blank.
 */
suspend fun BackendApiClient.getSnapshotPageRequest(
    limit: Int,
    pageToken: String?,
): Result<SnapshotPageResponse> {
    val endpoint = buildString {
        append("sync/snapshot?limit=$limit")
        if (!pageToken.isNullOrBlank()) {
            append("&page_token=$pageToken")
        }
    }
    return executeAuthenticatedGet(endpoint, SnapshotPageResponse::class.java)
}
