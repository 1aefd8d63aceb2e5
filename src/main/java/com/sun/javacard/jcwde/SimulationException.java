package com.sun.javacard.jcwde;

/**
 * Thrown when the simulation cannot go on; the cause has been printed before it is thrown.
 */
public class SimulationException extends RuntimeException {

    /**
     * Carries no message, since the cause is printed before it is thrown.
     */
    public SimulationException() {
    }
}
