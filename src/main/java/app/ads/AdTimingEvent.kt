/*
 * Each step's order value ranks it, and UNKNOWN at 0 sits before every real step.
 */
package app.ads

/**
 * The steps of a banner's life, in the order AdTimingLogger accepts them.
 */
enum class AdTimingEvent(val order: Int) {
    UNKNOWN(0),
    REQUEST(1),
    RESPONSE(2),
    SHOW(3),
    DISPLAY(4),
    CLICK(5),
}
