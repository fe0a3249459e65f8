package com.ixtenix.talkingfriends.ui.state;

/**
 * A state of the UI state machine (UiStateManager): told when it is entered and left, and given
 * the actions fired while it is current.
 */
public interface UiState {

    void onEnter(UiState previous);

    void onExit(UiState next);

    void onAction(UiAction action, Object data, UiState previous);
}
