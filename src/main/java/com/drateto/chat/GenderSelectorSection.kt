/*
 * Shows the gender selector with the stored gender marked and saves each new choice to
 * preferences. The choice is saved in a coroutine on the given scope.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.GenderSelectorSection(
    scope: CoroutineScope,
    appPreferences: AppPreferences,
    userGender: State<String>,
) {
    HomeGenderSelector(
        selectedGender = userGender.value,
        onSelect = remember(scope, appPreferences) {
            { gender: String ->
                scope.launch { appPreferences.setUserGender(gender) }
            }
        },
    )
}
