/*
 * Three stabilizer states; declaration order gives their ordinals, zero to two.
 */
package com.lanvovia.scanner.engine.vision

enum class StabilizerState {
    SEARCHING, LOCKING, CAPTURING
}
