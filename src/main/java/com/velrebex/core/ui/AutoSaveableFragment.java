package com.velrebex.core.ui;

/**
 * A screen holding input that must not be lost when another screen (an incoming call, the next
 * wrap-up) replaces it.
 */
public interface AutoSaveableFragment {
    /**
     * Stores the input as it is, then closes the screen.
     */
    void saveAndClose();

    /**
     * Id of the call whose wrap-up is being edited, or null when none is loaded.
     */
    String getCallId();
}
