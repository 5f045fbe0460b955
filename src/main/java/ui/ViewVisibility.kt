/*
 * getGlobalVisibleRect returns false when no part of the view is on screen; the Rect it fills is
 * thrown away.
 */
package ui

import android.graphics.Rect
import android.view.View

object ViewVisibility {
    /**
     * True when the view exists, is shown and some of it is visible on screen.
     */
    fun isViewable(view: View?): Boolean =
        view != null && view.isShown && view.getGlobalVisibleRect(Rect())
}
