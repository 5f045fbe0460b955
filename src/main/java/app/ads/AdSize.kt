package app.ads

/**
 * A banner's size in dp.
 */
data class AdSize(val width: Int, val height: Int)
