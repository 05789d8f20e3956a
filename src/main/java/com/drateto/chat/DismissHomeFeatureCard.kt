/*
 * Adds featureId to the value stored under the dismissed home feature ids key.
 */
package com.drateto.chat

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.dismissHomeFeatureCard(featureId: String) {
  // An absent entry counts as empty, so the first dismissal stores only featureId.
  this[AppPreferences.PREF_DISMISSED_HOME_FEATURE_IDS] =
    this[AppPreferences.PREF_DISMISSED_HOME_FEATURE_IDS].orEmpty() + featureId
}
