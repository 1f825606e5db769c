package net.mivorio.dev715649.app1008533;

/**
 * How tracks are played.
 */
enum PlayerType {
    STREAM
}
