package com.jaldevio.babycrying;

/**
 * How audio is played.
 */
enum PlayerType {
    STREAM
}
