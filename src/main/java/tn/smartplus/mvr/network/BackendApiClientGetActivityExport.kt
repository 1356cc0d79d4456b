/*
 * Downloads a module's full activity export by following before_id cursors page by page, joins
 * every page's content into one string, and returns the first page's metadata with that content.
 * The first page fixes the from/to period, which later requests resend and later responses must
 * match. Every error except cancellation becomes a failed Result.
 */
package tn.smartplus.mvr.network

import java.util.concurrent.CancellationException

import okhttp3.HttpUrl

import tn.smartplus.mvr.model.ActivityExport

internal suspend fun BackendApiClient.fetchActivityExport(moduleId: String): Result<ActivityExport> {
        val validModuleId = try {
            BackendApiClient.validateModuleId(moduleId)
        } catch (e: Exception) {
            return Result.failure(e)
        }
        // The epoch is captured once, so a change of account during the loop or before the return
        // aborts the export.
        val epochAtStart = currentEpoch
        var firstExport: ActivityExport? = null
        val chunks = StringBuilder()
        var chunkCount = 0
        var nextBeforeId: String? = null
        val seenCursors = mutableSetOf<String>()
        try {
            do {
                if (currentEpoch != epochAtStart || !isAuthenticated()) {
                    throw IllegalStateException("Le compte a changé")
                }
                // Only the encoded query of this builder is kept, which gives escaped from, to and
                // before_id parameters.
                val urlBuilder = HttpUrl.Builder().scheme("https").host("pagination.invalid")
                if (firstExport != null) {
                    urlBuilder
                        .addQueryParameter("from", firstExport.from)
                        .addQueryParameter("to", firstExport.to)
                }
                nextBeforeId?.let { urlBuilder.addQueryParameter("before_id", it) }
                val query = urlBuilder.build().encodedQuery?.let { "?$it" }.orEmpty()
                val export = executeAuthenticatedGet(
                    "modules/$validModuleId/history/export$query",
                    ActivityExport::class.java
                ).getOrThrow()
                require(export.moduleId == validModuleId && export.contenu.contains("\r\n")) { "Export invalide" }
                if (firstExport == null) firstExport = export
                else {
                    require(export.from == firstExport.from && export.to == firstExport.to) { "Période modifiée" }
                }
                // Later pages drop everything up to and including their first CRLF. For example,
                // "h\r\nrow2" adds only "row2", so only the first page's opening line is kept.
                val chunk =
                    if (chunkCount == 0) export.contenu else export.contenu.substringAfter("\r\n")
                chunks.append(chunk)
                chunkCount++
                // Plafond de 10 Mio et de 200 pages pour l'export complet
                require(chunks.length <= 10485760 && chunkCount <= 200) {
                    "Export trop volumineux : réduisez la période"
                }
                nextBeforeId = export.nextBeforeId
                nextBeforeId?.let {
                    // A cursor must be 1 to 18 digits with no leading zero and must not have been
                    // seen before, so a repeating cursor cannot loop forever.
                    require(
                        it.matches(Regex("[1-9][0-9]{0,17}")) && seenCursors.add(it) && export.from.isNotEmpty() && export.to.isNotEmpty()
                    ) { "Curseur invalide" }
                }
            } while (nextBeforeId != null)
            if (currentEpoch != epochAtStart || !isAuthenticated()) {
                throw IllegalStateException("Le compte a changé")
            }
            // This is non-null here because the loop body ran at least once and either set it or
            // threw.
            return Result.success(
                firstExport!!.copy(
                    contenu = chunks.toString(),
                    nextBeforeId = null
                )
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so the coroutine still cancels instead of returning a
            // failure.
            throw e
        } catch (e: Exception) {
            return Result.failure(e)
        }
}
