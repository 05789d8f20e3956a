/*
 * Hosts the Compose home-history screen in a fragment and keeps its search text and
 * sheet-visibility flags as fragment fields, so they survive each new ComposeView built in
 * onCreateView. Other code changes these flags through the public methods or the public states,
 * and the screen reads the same state objects. Before building the view and on every resume, the
 * fragment reads boolean extras from the host activity's intent and turns them into sheet flags.
 * On resume it also starts a memory-task sync on the IO dispatcher.
 */
package com.drateto.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HomeHistoryFragment : Fragment() {
    private val searchQueryState = mutableStateOf("")
    private val uploadGuideSheetState = mutableStateOf(false)
    /**
     * Public, so the host can open the sheet by setting the value directly.
     */
    val showMembershipSheetState: MutableState<Boolean> = mutableStateOf(false)
    val showLoginSheetState: MutableState<Boolean> = mutableStateOf(false)

    fun updateSearchQuery(query: String) {
        searchQueryState.value = query
    }

    fun openUploadGuideSheet() {
        uploadGuideSheetState.value = true
    }

    // Consumes one-shot sheet requests passed through the host activity's intent.
    fun checkPendingSheetFromIntent() {
        // Tries the attached activity first and then the context; if neither is a MainActivity,
        // nothing is read.
        val mainActivity = (activity as? MainActivity) ?: (context as? MainActivity) ?: return
        val intent = mainActivity.intent ?: return
        if (intent.getBooleanExtra("extra_open_membership_sheet", false)) {
            showMembershipSheetState.value = true
            // Removing the extra stops the next resume or view rebuild from opening the sheet
            // again.
            intent.removeExtra("extra_open_membership_sheet")
        }
        if (intent.getBooleanExtra("extra_open_login_sheet", false)) {
            showLoginSheetState.value = true
            intent.removeExtra("extra_open_login_sheet")
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs again on each resume, so extras added to the activity's intent after the view
        // exists are still picked up.
        checkPendingSheetFromIntent()
        lifecycleScope.launch(Dispatchers.IO) {
            MemoryService.syncMemoryTasksIfNeeded(requireContext(), ModelApiClient(), AppPreferences(requireContext()))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        checkPendingSheetFromIntent()
        return ComposeView(requireContext()).apply {
            // Releases the composition when the fragment's view lifecycle is destroyed, not when
            // the window detaches.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SettingsTheme {
                    HomeHistoryScreen(
                        AppPreferences(requireContext()),
                        searchQueryState,
                        uploadGuideSheetState,
                        showMembershipSheetState,
                        showLoginSheetState
                    )
                }
            }
        }
    }
}
