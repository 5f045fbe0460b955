/*
 * Compares the running device's API level with a given level, inclusive.
 */
package ads.util

import android.os.Build

object BuildVersion {
    fun isAtLeast(api: Int) = Build.VERSION.SDK_INT >= api
}
