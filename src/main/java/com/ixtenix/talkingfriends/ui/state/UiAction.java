package com.ixtenix.talkingfriends.ui.state;

/**
 * An action fired at the current UiState; each kind of action is its own type.
 */
public interface UiAction {
}
