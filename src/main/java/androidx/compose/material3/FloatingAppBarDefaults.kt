package androidx.compose.material3

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.tokens.ElevationTokens
import androidx.compose.material3.tokens.ColorSchemeKeyTokens
import androidx.compose.material3.tokens.MotionSchemeKeyTokens
import androidx.compose.material3.tokens.ShapeKeyTokens
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Shared defaults for floating app bars. Colors and shapes are getters because they resolve from
 * the current theme.
 */
object FloatingAppBarDefaults {

    /**
     * The default container size of a FloatingAppBar floating toolbar.
     */
    val containerSize: Dp = 64.dp

    /**
     * The default container color of a floating app bar toolbar.
     */
    val containerColor: Color
        /**
         * Read during composition, so the color follows the active color scheme instead of being
         * fixed at first access.
         */
        @Composable get() = ColorSchemeKeyTokens.PrimaryContainer.value

    /**
     * The default elevation of the floating app bar component.
     */
    val containerElevation: Dp = ElevationTokens.Level0

    /**
     * The default shape of the floating app bar.
     */
    val containerShape: Shape
        /**
         * Resolved from the theme's shape tokens, so it can differ per theme.
         */
        @Composable get() = ShapeKeyTokens.CornerFull.value

    /**
     * The default content padding (inset) values for the content of the floating app bar UI
     * element.
     */
    val contentPadding: PaddingValues = PaddingValues(all = 12.dp)

    /**
     * The default floating offset that is used for the padding that exists between a floating
     * toolbar and the edge a screen.
     */
    val screenOffset: Dp = 16.dp

    /**
     * Returns a remembered scroll behavior that moves the floating app bar out in
     * [exitDirection] while the content is scrolled.
     *
     * @param state The state of the floating app bar which gets updated while the user scrolls
     * @param animationSpec the spec used to animate the enter/exit of the floating app bar
     * @param snapAnimationSpec the decay spec used to animate the enter/exit of the floating app
     *   bar on fling
     * @param exitDirection the direction that the floating app bar exits when scrolling
     */
    @ExperimentalMaterial3ExpressiveApi
    @Composable
    fun exitAlwaysScrollBehavior(
        exitDirection: FloatingAppBarExitDirection,
        state: FloatingAppBarState = rememberFloatingAppBarState(),
        animationSpec: AnimationSpec<Float> = MotionSchemeKeyTokens.DefaultEffects.value,
        snapAnimationSpec: DecayAnimationSpec<Float> = rememberSplineBasedDecay(),
    ): FloatingAppBarScrollBehavior {
        // A new behavior is built whenever any of these four inputs changes. The offset lives in
        // the state, so it is kept as long as the same state is passed.
        return remember(exitDirection, state, animationSpec, snapAnimationSpec) {
            // The decay spec handles flings and the animation spec handles settling, so each input
            // is passed through as given.
            ExitAlwaysFloatingAppBarScrollBehavior(
                exitDirection = exitDirection,
                state = state,
                animationSpec = animationSpec,
                snapAnimationSpec = snapAnimationSpec,
            )
        }
    }

    /**
     * Standard enter transition that creates an animated horizontal expansion effect.
     *
     * The expansion animation grows from the specified [horizontal] side and animates the
     * component's width from zero to its full width.
     *
     * @param horizontal The alignment side to expand from (Start or End)
     * @return An [EnterTransition] with the fast spatial motion spec
     */
    @Composable
    fun horizontalEnterTransition(horizontal: Alignment.Horizontal) =
        expandHorizontally(
            animationSpec = MotionSchemeKeyTokens.FastSpatial.value,
            expandFrom = horizontal,
        )

    /**
     * Standard enter transition that creates an animated vertical expansion effect.
     *
     * The expansion animation grows from the specified [vertical] side and animates the
     * component's height from zero to its full height.
     *
     * @param vertical The alignment side to expand from (Top or Bottom)
     * @return An [EnterTransition] with the fast spatial motion spec
     */
    @Composable
    fun verticalEnterTransition(vertical: Alignment.Vertical) =
        expandVertically(
            animationSpec = MotionSchemeKeyTokens.FastSpatial.value,
            expandFrom = vertical,
        )

    /**
     * Standard exit transition that creates an animated horizontal shrink effect.
     *
     * The shrink animation shrinks towards the specified [horizontal] side and animates
     * the component's width from full width to zero.
     *
     * @param horizontal The alignment side to shrink towards (Start or End)
     * @return An [ExitTransition] with the fast spatial motion spec
     */
    @Composable
    fun horizontalExitTransition(horizontal: Alignment.Horizontal) =
        shrinkHorizontally(
            animationSpec = MotionSchemeKeyTokens.FastSpatial.value,
            shrinkTowards = horizontal,
        )

    /**
     * Standard exit transition that creates an animated vertical shrink effect.
     *
     * The shrink animation shrinks towards the specified [vertical] side and animates
     * the component's height from full height to zero.
     *
     * @param vertical The alignment side to shrink towards (Top or Bottom)
     * @return An [ExitTransition] with the fast spatial motion spec
     */
    @Composable
    fun verticalExitTransition(vertical: Alignment.Vertical) =
        shrinkVertically(
            animationSpec = MotionSchemeKeyTokens.FastSpatial.value,
            shrinkTowards = vertical,
        )
}
