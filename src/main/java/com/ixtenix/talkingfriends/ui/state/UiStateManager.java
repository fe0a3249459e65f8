/*
 * Keeps the current UI state and dispatches actions to it on the UI thread. fireAction can first
 * switch to a given base state: it calls onExit on the old state with the new one, then onEnter on
 * the new one with the old. It then passes the action, data and previous state to the current
 * state's onAction. A flag makes firing fail while a transition's exit and enter callbacks run,
 * and the last ten actions are kept for getLastActions.
 */
package com.ixtenix.talkingfriends.ui.state;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.util.LinkedList;
import java.util.List;

import org.springframework.util.Assert;

public class UiStateManager {

	/**
	 * Null until an action arrives with a non-null base state. While it is null, actions are
	 * dropped.
	 */
	private UiState currentState;
	/**
	 * True only across the onExit/onEnter calls. Firing from onAction is allowed because the flag
	 * is cleared before it.
	 */
	private boolean stateChanging = false;
	/**
	 * Holds the ten most recent actions, oldest first.
	 */
	private List<UiAction> lastActions = new FIFOLimitedQueue<>(10);

	/**
	 * Uses the current state as base, so there is no transition, only dispatch.
	 */
	public void fireAction(UiAction action) {
		fireAction(currentState, action, null);
	}

	public void fireAction(UiAction action, Object data) {
		fireAction(currentState, action, data);
	}

	public void fireAction(UiState baseState, UiAction action) {
		fireAction(baseState, action, null);
	}

	public void fireAction(UiState baseState, UiAction action,
						   Object data) {
		Util.ensureUiThread();
		// Recorded before the assertion, so an action rejected for being fired mid-transition
		// still shows in the history.
		lastActions.add(action);

		if (currentState != null) {
			Assert.state(!stateChanging, "Firing action " + action
					+ " while state [" + currentState.getClass().getSimpleName() + "] is changing");
		} else {
			Assert.state(!stateChanging, "Firing action " + action
					+ " while state is changing");
		}

		stateChanging = true;

		UiState oldState = currentState;
		// A reference comparison: passing the same instance skips onExit and onEnter.
		if (baseState != currentState) {
			if (action != null) {
				Logger.debug("Changing state from "
						+ currentState
						+ " to "
						+ baseState
						+ ", action = "
						+ action.getClass().getSimpleName() + action);
			} else {
				Logger.debug("Changing state from " +
						currentState + " to " +
						baseState + ", action = " +
						action);
			}
			if (currentState != null) {
				currentState.onExit(baseState);
			}
			currentState = baseState;
			if (currentState != null) {
				currentState.onEnter(oldState);
			}
		}

		stateChanging = false;

		// Reached when the base state was null. The old state has already exited, and the action
		// is dropped.
		if (currentState == null) {
			Logger.debug("Current state is NULL; consuming action "
					+ action);
			return;
		}

		if (action != null) {
			Logger.debug("Firing action "
					+ action.getClass().getSimpleName() + action
					+ " in state: " + currentState.getClass().getSimpleName());
		} else {
			Logger.debug("Firing action " + action + " in state: " +
					currentState.getClass().getSimpleName());
		}

		// oldState equals the current state when no transition happened.
		currentState.onAction(action, data, oldState);
	}

	public UiState getCurrentState() {
		return currentState;
	}

	public String getLastActions() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");

		for (UiAction a : lastActions) {
			// Each entry is followed by ", ", so two actions A and B print as "[A, B, ]".
			sb.append(a + ", ");
		}

		sb.append("]");
		return sb.toString();
	}

	private class FIFOLimitedQueue<E> extends LinkedList<E> {
		private int limit;

		public FIFOLimitedQueue(int limit) {
			this.limit = limit;
		}

		@Override
		public boolean add(E o) {
			// Trims from the head before appending. With limit 10 and 10 items held, the 11th add
			// removes the oldest one first. Only add(E) applies this limit.
			while (this.size() + 1 > limit) {
				removeFirst();
			}
			return super.add(o);
		}

	}
}
