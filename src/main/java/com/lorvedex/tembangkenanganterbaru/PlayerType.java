/*
 * Single-value enum; STREAM has ordinal 0.
 */
package com.lorvedex.tembangkenanganterbaru;

/**
 * Kind of player the screens ask for before binding AudioService; its ordinal travels in the
 * PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
