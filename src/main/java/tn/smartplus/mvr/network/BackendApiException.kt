/*
 * Wraps a backend failure's status, error code, message and optional details as an IOException.
 */
package tn.smartplus.mvr.network

import java.io.IOException

class BackendApiException(
    val statusCode: Int,
    val errorCode: String,
    val errorMessage: String,
    val details: Map<String, Any>? = null
) : IOException("[$statusCode] $errorCode: $errorMessage")
