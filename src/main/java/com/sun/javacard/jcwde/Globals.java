package com.sun.javacard.jcwde;

import java.util.ResourceBundle;

/**
 * State shared by the simulator's classes.
 */
public class Globals {

    /** The simulator's messages, from messages.properties beside this class. */
    public static ResourceBundle _messages =
        ResourceBundle.getBundle("com.sun.javacard.jcwde.messages");
}
