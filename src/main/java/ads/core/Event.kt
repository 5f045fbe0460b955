/*
 * Gives every event a type tag, so a listener can switch on the kind before casting to a subclass;
 * each subclass fixes its own type.
 */
package ads.core

open class Event(val type: EventType) {
    enum class EventType {
        CLICK,
        DISMISS,
        ERROR,
        FAIL,
        IMPRESSION,
        METRIC,
        NATIVE_ICON_LOADED,
        NATIVE_MAIN_IMAGE_LOADED,
        REWARD,
        TRACK,
    }

    enum class ClickType {
        BROWSER,
        PLAY_STORE,
    }
}
