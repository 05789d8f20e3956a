package com.drateto.chat

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** Compose sheet for app updates; when force update is set, the user cannot cancel, drag or tap outside to dismiss it. */
class AppUpdateBottomSheetDialogFragment : BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back press and other cancel paths are disabled only when an update is forced.
        isCancelable = !forceUpdateOverride
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        // Outside taps dismiss the sheet only when the update is not forced.
        dialog.setCanceledOnTouchOutside(!forceUpdateOverride)
        // The behavior is set on show, once the sheet frame exists; without the frame the defaults
        // stay.
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as? BottomSheetDialog
            val sheetFrame = bottomSheetDialog
                ?.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                ?: return@setOnShowListener
            val behavior = BottomSheetBehavior.from(sheetFrame)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // Skipping the collapsed state means a downward drag hides the sheet instead of
            // leaving it half-open.
            behavior.skipCollapsed = true
            behavior.isDraggable = !forceUpdateOverride
            // A transparent frame lets the Compose content draw its own background.
            sheetFrame.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        return ComposeView(ctx).apply {
            // The composition is disposed with the view's lifecycle, so a recreated fragment view
            // gets a fresh one.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                MaterialTheme(
                    colorScheme = darkColorScheme(
                        primary = UpdateAccent,
                        onPrimary = Color.White,
                        background = UpdateSheetBackground,
                        surface = UpdateSheetBackground,
                        onSurface = UpdatePrimaryText,
                        onSurfaceVariant = UpdateSecondaryText,
                        error = Color(0xFFFF8C93),
                        outline = Color.White.copy(alpha = 0.16f),
                        surfaceContainerLow = UpdateCardBackground
                    )
                ) {
                    AppUpdateBottomSheetContent(
                        forceUpdate = forceUpdateOverride,
                        onDismissRequested = { dismissAllowingStateLoss() }
                    )
                }
            }
        }
    }

    /**
     * Read from arguments so the flag survives recreation; missing arguments mean not forced.
     */
    private val forceUpdateOverride: Boolean
        get() = arguments?.getBoolean(ARG_FORCE_UPDATE) ?: false

    companion object {
        private const val ARG_FORCE_UPDATE = "arg_force_update"

        fun show(fragmentManager: FragmentManager, forceUpdate: Boolean = false) {
            // Does nothing if a sheet with this tag is already attached, so repeated calls don't
            // stack sheets.
            if (fragmentManager.findFragmentByTag("AppUpdateBottomSheet") != null) return
            AppUpdateBottomSheetDialogFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_FORCE_UPDATE, forceUpdate)
                }
            }.show(fragmentManager, "AppUpdateBottomSheet")
        }

    }
}
