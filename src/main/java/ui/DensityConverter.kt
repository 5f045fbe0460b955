/*
 * Scales dp by the display density and rounds to the nearest pixel, e.g. 50 dp at density 1.5
 * gives 75 px.
 */
package ui

import android.content.Context
import kotlin.math.roundToInt

object DensityConverter {
    fun toPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
