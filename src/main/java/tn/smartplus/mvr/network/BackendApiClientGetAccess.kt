/*
 * Fetches one client's access record for a module: both identifiers are validated first, any
 * validation exception is returned as a failed Result, and only then is the authenticated GET
 * issued.
 */
package tn.smartplus.mvr.network

import tn.smartplus.mvr.model.ModuleAccess

internal suspend fun BackendApiClient.getAccess(
    moduleId: String, clientId: String
): Result<ModuleAccess> {
    val validModuleId = try {
        BackendApiClient.validateModuleId(moduleId)
    } catch (e: Exception) {
        return Result.failure(e)
    }
    val validClientId = try {
        BackendApiClient.validateUuidIdentifier(clientId, "clientId")
    } catch (e: Exception) {
        return Result.failure(e)
    }

    return executeAuthenticatedGet(
        "modules/$validModuleId/access/$validClientId",
        ModuleAccess::class.java
    )
}
