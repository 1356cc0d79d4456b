/*
 * Runs a voice request in two steps: it previews the request, checks that the proposal still
 * targets the module, then submits the proposal id for confirmation.
 */
package tn.smartplus.mvr.model

import java.util.concurrent.CancellationException

suspend fun executeDirectVoiceAction(
    moduleId: String,
    demande: String,
    isCurrent: () -> Boolean,
    preview: suspend (String, String) -> Result<ActionPreview>,
    submit: suspend (String, String) -> Result<ActionConfirmation>
): Result<ActionConfirmation> {
    // Throws IllegalStateException when isCurrent reports a change, so the catch below turns it
    // into a failed result.
    fun checkTarget() {
        check(isCurrent()) {
            "Le compte, le module ou la commande a changé. Reformulez votre demande."
        }
    }
    // Cancellation is propagated; any other exception becomes a failed result.
    return try {
        checkTarget()
        val proposition = preview(moduleId, demande).getOrThrow()
        // This check repeats after each suspension because the target may change while preview or
        // submit waits.
        checkTarget()
        require(
            proposition.moduleId == moduleId &&
                proposition.propositionId.isNotBlank()
        ) { "Cible IA invalide" }
        val propositionId = proposition.propositionId
        val confirmation = submit(moduleId, propositionId)
        // If the target changes during submit, even a successful confirmation is returned as a
        // failure.
        checkTarget()
        confirmation
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
