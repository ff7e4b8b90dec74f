/*
 * Holds the parsed bootstrap reply. campaignId is null when no positive id was sent, and the other
 * fields carry defaults.
 */
package br.com.lorvaren.backend

data class BootstrapResult(
    val status: String,
    val displayName: String,
    val feedbackRequired: Boolean,
    val campaignId: Int?,
    val feedbackTitle: String,
    val feedbackPrompt: String,
    val minVersionCode: Int,
    val latestVersionName: String,
    val downloadUrl: String,
    val message: String,
)
