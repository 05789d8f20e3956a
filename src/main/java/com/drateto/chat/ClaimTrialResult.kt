/*
 * Represents a claim result as either a success, with a message, an optional expiry and the raw
 * JSON, or an error with a numeric code.
 */
package com.drateto.chat

sealed class ClaimTrialResult {
    data class Success(val message: String, val expiresAt: String?, val rawJson: String) : ClaimTrialResult()
    data class Error(val errorMessage: String, val code: Int) : ClaimTrialResult()
}
