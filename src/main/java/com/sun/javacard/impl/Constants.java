package com.sun.javacard.impl;

/**
 * Constants of the card runtime; the simulator reads none of them.
 */
public interface Constants {
}
