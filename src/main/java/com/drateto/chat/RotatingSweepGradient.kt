/*
 * A Compose brush that paints a sweep gradient around the center of each area it fills, turned by
 * a fixed angle in degrees.
 */
package com.drateto.chat

import android.graphics.Matrix
import android.graphics.Shader
import android.graphics.SweepGradient
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.toArgb

class RotatingSweepGradient(
  private val colors: List<Color>,
  private val positions: List<Float>,
  private val angle: Float,
) : ShaderBrush() {
  override fun createShader(size: Size): Shader {
    val center = Offset(size.width / 2f, size.height / 2f)
    // SweepGradient takes these as parallel arrays, so colors and positions must be the same
    // length.
    val colorsInt = colors.map { it.toArgb() }.toIntArray()
    val positionsFloat = positions.toFloatArray()

    val shader =
      SweepGradient(
        center.x,
        center.y,
        colorsInt,
        positionsFloat,
      )

    val matrix = Matrix()
    // The rotation pivots on the gradient's own center, so it turns the start seam without moving
    // it. An angle of 90 moves the seam from the right edge to the bottom.
    matrix.postRotate(angle, size.width / 2f, size.height / 2f)
    shader.setLocalMatrix(matrix)

    return shader
  }
}
