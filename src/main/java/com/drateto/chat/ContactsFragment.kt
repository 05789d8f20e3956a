/*
 * Hosts a Compose contacts screen inside a fragment and lets outside callers drive it through two
 * state holders: a search query and a flag that opens the upload guide sheet. Writing either
 * holder recomposes the screen that reads it. On every resume the fragment launches a memory-task
 * sync on the IO dispatcher.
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

class ContactsFragment : Fragment() {
    /**
     * These holders live on the fragment, not in the composition, so values set before or between
     * compositions are kept.
     */
    internal val searchQueryState: MutableState<String> = mutableStateOf("")
    internal val uploadGuideSheetState: MutableState<Boolean> = mutableStateOf(false)

    fun updateSearchQuery(query: String) {
        searchQueryState.value = query
    }

    fun openUploadGuideSheet() {
        uploadGuideSheetState.value = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Disposes the composition when the view's lifecycle owner is destroyed, matching the
        // fragment's view teardown.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            SettingsTheme {
                ContactsScreen(
                    searchQueryState,
                    uploadGuideSheetState
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch(Dispatchers.IO) {
            MemoryService.syncMemoryTasksIfNeeded(requireContext(), ModelApiClient(), AppPreferences(requireContext()))
        }
    }
}
