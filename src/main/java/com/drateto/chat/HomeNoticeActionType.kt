/*
 * Sealed set of actions a home notice can trigger, so a when over it can be exhaustive without an
 * else branch. Objects carry no data, while data classes carry the arguments their handler needs.
 */
package com.drateto.chat

sealed interface HomeNoticeActionType {
    data object OpenAccessibilitySettings : HomeNoticeActionType
    data object OpenOverlaySettings : HomeNoticeActionType
    data object OpenNotificationPermission : HomeNoticeActionType
    data object ClaimTrialGift : HomeNoticeActionType
    data object DismissInteractionReminder : HomeNoticeActionType
    data class OpenFeatureGuides(
        val guides: List<FeatureGuideSummary>,
        val initialIndex: Int,
    ) : HomeNoticeActionType

    /**
     * Nests a further action for its optional button, which may itself be another OpenDetailSheet;
     * both button fields default to null.
     */
    data class OpenDetailSheet(
        val title: String,
        val body: String,
        val primaryButtonLabel: String? = null,
        val primaryButtonAction: HomeNoticeActionType? = null,
    ) : HomeNoticeActionType

    data object OpenAppUpdate : HomeNoticeActionType
    data class OpenUrl(val url: String) : HomeNoticeActionType
}
