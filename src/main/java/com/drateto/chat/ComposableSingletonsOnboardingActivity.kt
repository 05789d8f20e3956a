/*
 * Holds composable slot lambdas for onboarding screens. Each RowScope lambda fills a row-scoped
 * content slot, and each ColumnScope lambda fills a column-scoped one. Some emit a single fixed
 * Text label, and the rest pass their receiver scope to an OnboardingActivityLambda function. As
 * top-level vals, each lambda is built once, not on every call.
 */
package com.drateto.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Passes the RowScope receiver as a plain argument, so the callee gets the scope without being an
 * extension function.
 */
internal val lambda1: @Composable RowScope.() -> Unit = { OnboardingActivityLambda1(this) }

internal val lambda2: @Composable RowScope.() -> Unit = {
    Text("\u9690\u79c1\u653f\u7b56")
}

internal val lambda3: @Composable RowScope.() -> Unit = {
    Text("\u7528\u6237\u534f\u8bae")
}

internal val lambda4: @Composable RowScope.() -> Unit = { OnboardingActivityLambda10(this) }

/**
 * Lambdas 5 to 10 are all column-scoped, and each one hands its ColumnScope receiver to a
 * differently numbered OnboardingActivityLambda function.
 */
internal val lambda5: @Composable ColumnScope.() -> Unit = { OnboardingActivityLambda11(this) }

internal val lambda6: @Composable ColumnScope.() -> Unit = { OnboardingActivityLambda12(this) }

internal val lambda7: @Composable ColumnScope.() -> Unit = { OnboardingActivityLambda13(this) }

internal val lambda8: @Composable ColumnScope.() -> Unit = { OnboardingActivityLambda14(this) }

internal val lambda9: @Composable ColumnScope.() -> Unit = { OnboardingActivityLambda15(this) }

internal val lambda10: @Composable ColumnScope.() -> Unit = { OnboardingActivityLambda2(this) }

/**
 * Lambdas 11 to 15 each render one fixed text label and nothing else.
 */
internal val lambda11: @Composable RowScope.() -> Unit = {
    Text("\u53bb\u8bbe\u7f6e")
}

internal val lambda12: @Composable RowScope.() -> Unit = {
    Text("\u7a0d\u540e\u8bbe\u7f6e")
}

internal val lambda13: @Composable RowScope.() -> Unit = {
    Text("\u5df2\u7ecf\u7f6e\u9876")
}

internal val lambda14: @Composable RowScope.() -> Unit = {
    Text("\u8fd8\u6ca1\u6709\uff0c\u53bb\u7f6e\u9876")
}

internal val lambda15: @Composable RowScope.() -> Unit = {
    Text("\u4f7f\u7528\u6e38\u5ba2\u767b\u5f55")
}
