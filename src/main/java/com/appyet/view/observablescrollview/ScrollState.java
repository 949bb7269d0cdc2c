package com.appyet.view.observablescrollview;

/**
 * The direction of the last scroll in a gesture: UP (content moved up, towards the end), DOWN,
 * or STOP (no movement).
 */
public enum ScrollState {
    STOP, UP, DOWN
}
