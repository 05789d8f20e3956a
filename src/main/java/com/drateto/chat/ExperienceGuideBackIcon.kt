/*
 * Holds a composable lambda that draws the back-arrow drawable as an Icon with a Chinese
 * accessibility description.
 */
package com.drateto.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

internal val ExperienceGuideBackIcon: @Composable () -> Unit = {
                Icon(painter = painterResource(R.drawable.ic_arrow_back_ios), contentDescription = "返回")
        }
