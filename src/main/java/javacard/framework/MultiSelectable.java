package javacard.framework;

/**
 * Implemented by an applet that may be selected on more than one logical channel at a time.
 */
public interface MultiSelectable {

    /** appInstAlreadyActive: the applet is already selected on another channel. */
    boolean select(boolean appInstAlreadyActive);

    /** appInstStillActive: the applet stays selected on another channel. */
    void deselect(boolean appInstStillActive);
}
