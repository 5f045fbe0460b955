/*
 * Names the four states a banner's ad load can be in.
 */
package core

enum class BannerState {
    IDLE,
    LOADING,
    READY,
    FAILED,
}
