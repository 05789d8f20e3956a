/*
 * Hosts the settings UI as Compose content in a fragment: the returned ComposeView wraps
 * SettingsScreen in SettingsTheme and passes it an AppPreferences, an AccountSessionManager built
 * from the host context, and a no-op lambda.
 */
package com.drateto.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment

class SettingsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        return ComposeView(context).apply {
            // Ties disposal of the composition to destruction of the fragment's view lifecycle
            // rather than to window detach.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SettingsTheme {
                    val preferences = AppPreferences(requireContext())
                    val sessionManager = AccountSessionManager(requireContext())
                    SettingsScreen(
                        preferences,
                        sessionManager,
                        {}
                    )
                }
            }
        }
    }
}
