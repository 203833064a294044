/*
 * Stand-in for Pollfish's indicator positions (the Pollfish SDK is not served here).
 */
package com.pollfish.constants;

public enum Position {
    TOP_RIGHT
}
