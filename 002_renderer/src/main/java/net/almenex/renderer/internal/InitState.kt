/*
 * States of the SDK initialization held by SdkInitController.
 */
package net.almenex.renderer.internal

enum class InitState {
    IDLE,
    LOADING,
    READY,
    FAILED,
}
