/*
 * Body positions; declaration order gives the ordinals used in streamed frames and
 * SimpleEvribexDevice.
 */
package com.evribex.commons.model;

public enum PositionType {
    GloveL, GloveR, Head, VestFront, VestBack, ForearmL, ForearmR
}
