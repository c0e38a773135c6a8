package com.norraro.brickjump.platform;

/**
 * Marker type for the owner that a dispatcher and its callbacks are attached to.
 */

public interface Host {
}
