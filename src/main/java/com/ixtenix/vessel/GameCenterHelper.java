/*
 * Exposes one shared GoogleGameCenter through static calls for sign-in, scores, leaderboards and
 * achievements. The single instance is built when the class loads and registers on the EventBus
 * for the signed-in and signed-out events; onCreate must then run to create the game center from
 * the current activity. signIn and signOut raise a volatile in-progress flag that onEvent lowers
 * when the matching event arrives. A signed-in event also opens any leaderboard requested while
 * signed out, stores the status in the "prefs" shared preferences and resubmits a saved score.
 */
package com.ixtenix.vessel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.android.gms.games.Games;
import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.funnetworks.game.GoogleGameCenter;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

public class GameCenterHelper implements EventListener {
	
	private static final String TAG = GameCenterHelper.class.getSimpleName();
	
	
	private GoogleGameCenter gameCenter;
	
	
	/**
	 * Runs once, from the static field initializer, so registration happens on first use of the
	 * class, before onCreate. Id -1 is registered but ignored in onEvent.
	 */
	private GameCenterHelper() {
		
		EventBus.getInstance().addListener(GameCenter.EVENT_SIGNED_OUT, this);
		EventBus.getInstance().addListener(GameCenter.EVENT_SIGNED_IN, this);
		EventBus.getInstance().addListener(-1, this);

	}
	
	/**
	 * Precondition for every call that dereferences gameCenter without a null check. It binds to
	 * whichever activity ActivityTracker reports at this moment and replaces any earlier instance.
	 */
	public static void onCreate() {
		mGameCenterHelper.gameCenter = new GoogleGameCenter(ActivityTracker.getInstance().getCurrentRunningActivity(), EventBus.getInstance());
		mGameCenterHelper.gameCenter.onCreate();
	}
	
	private boolean openAchievementsAfterSignIn = false;
	private String openLeaderboardAfterSignInStr = "";
	/**
	 * While true, signIn and signOut return at once. It is cleared when no game center exists or
	 * when onEvent receives a signed-in or signed-out event.
	 */
	private static volatile boolean isInProcessOfSignInChange = false;
	
	private static GameCenterHelper mGameCenterHelper = new GameCenterHelper();
	
	public static boolean getIsIsInProcessOfSignInChange() {
		return isInProcessOfSignInChange;
	}
	
	public static boolean isSignedIn() {
		if (mGameCenterHelper.gameCenter == null) {
			return false;
		}
		
		return mGameCenterHelper.gameCenter.isSignedIn();
	}
	
	public static String getPlayerId() {
		if (mGameCenterHelper.gameCenter != null) {
			return mGameCenterHelper.gameCenter.getPlayerId();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns false without trying if a change is already running or onCreate has not run.
	 * Otherwise it returns the game center's own result, and the flag stays set until an event
	 * arrives.
	 */
	public static boolean signIn() {
		if (isInProcessOfSignInChange) {
			return false;
		} else {
			
			isInProcessOfSignInChange = true;
			
			if (mGameCenterHelper.gameCenter == null) {
				isInProcessOfSignInChange = false;
				return false;
			}

			return mGameCenterHelper.gameCenter.signIn();
		}
		
		
	}

	public static void signOut() {
		if (isInProcessOfSignInChange) {
			return;
		} else {
			
			isInProcessOfSignInChange = true;
			
			if (mGameCenterHelper.gameCenter == null) {
				isInProcessOfSignInChange = false;
				return;
			}

			mGameCenterHelper.gameCenter.signOut();
		}
	}

	/**
	 * Forwards to the game center; onCreate must have run first.
	 */
	public static void submitScore(int category, long score, long reward) {
		
		mGameCenterHelper.gameCenter.submitScore(category, score, reward);

	}
	
	/**
	 * Submits through the Play Games Leaderboards API only when the API client is connected. It
	 * logs a "Leaderboard" analytics event with gcuser "1" on success, and "0" when not connected
	 * or when the submit throws.
	 */
	public static void submitLeaderboardScore(String leaderboardId, long score) {
		if (mGameCenterHelper.gameCenter.getApiClient().isConnected()) {
			try {
			    Games.Leaderboards.submitScore(mGameCenterHelper.gameCenter.getApiClient(), leaderboardId, score);
			    Analytics.logEvent("Leaderboard", new Object[]{"lbid", leaderboardId, "gcuser", "1"});
			} catch (Exception e) {
				e.printStackTrace();
				Analytics.logEvent("Leaderboard", new Object[]{"lbid", leaderboardId, "gcuser", "0"});
			}
		} else {
			Analytics.logEvent("Leaderboard", new Object[]{"lbid", leaderboardId, "gcuser", "0"});
		}
	}

	public static void getScore(String leaderboardId, GameCenter.GameCenterCallback gcCallback) {

		mGameCenterHelper.gameCenter.getScore(leaderboardId, gcCallback);
	}
	
	private static boolean openLeaderboard(String leaderboardId) {
		Logger.debug(TAG, "opening leaderboard "+ leaderboardId);
		return mGameCenterHelper.gameCenter.openLeaderboards(leaderboardId);
	}
	
	/**
	 * Does nothing until the age gate is passed. When signed out, the id is kept so onEvent opens
	 * it after sign-in; it stays pending until a sign-in or sign-out event.
	 */
	public static void openLeaderboardAndPossiblySignIn(String leaderboardId) {
		if (!O7SDK.isAgeGatePassed()) {
			return; 
		}
		if (isSignedIn()) {
			openLeaderboard(leaderboardId);
		} else {
			mGameCenterHelper.openLeaderboardAfterSignInStr = leaderboardId;
			signIn();
		}
	}
	
	private static boolean openAchievements() {
		return mGameCenterHelper.gameCenter.openAchievements();
	}
	
	public static void unlockAchievement(int achievementId) {
		
		mGameCenterHelper.gameCenter.unlockAchievement(achievementId);

	}
	
	public static void incrementAchievement(int achievementId, int numStepsToIncrement, float percentsToIncrement) {
		
		mGameCenterHelper.gameCenter.incrementAchievement(achievementId, numStepsToIncrement, percentsToIncrement);

	}
	
	public static void setAchievementSteps(int achievementId, int numSteps, float currentSteps) {
		
		mGameCenterHelper.gameCenter.setAchievementSteps(achievementId, numSteps, currentSteps);

	}
	
	@Override
	public void onEvent(int eventId, Object data) {
		
		switch(eventId) {
		
		// signed out
		case GameCenter.EVENT_SIGNED_OUT:
			openAchievementsAfterSignIn = false;
			openLeaderboardAfterSignInStr = "";
			isInProcessOfSignInChange = false;

			
			rememberSignInStatus(false);
			
			break;
			
		// signed in
		case GameCenter.EVENT_SIGNED_IN:
			// An empty string means no leaderboard is pending. Each pending open is cleared after
			// use, so it happens once.
			if (!openLeaderboardAfterSignInStr.equals("")) {
				openLeaderboard(openLeaderboardAfterSignInStr);
				openLeaderboardAfterSignInStr = "";
			}
			
			if (openAchievementsAfterSignIn) {
				openAchievements();
				openAchievementsAfterSignIn = false;
			
			}
			
			// Cleared only after the pending views are opened, so a new signIn cannot start in
			// between.
			isInProcessOfSignInChange = false;
			
			rememberSignInStatus(true);
			
			submitSavedLeaderboardScoreMaybe();
			
			break;
			
		case -1:
			break;
		}
		
	}
	
	/**
	 * A stored value of 0, or a missing key, means there is no saved score. Only a positive score
	 * goes to the main leaderboard, and only if the API client is connected.
	 */
	private void submitSavedLeaderboardScoreMaybe() {
		
		Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
		
		SharedPreferences prefs = activity.getSharedPreferences("prefs", activity.MODE_PRIVATE);
		
		long score = prefs.getLong("vessel_leaderboard_score", 0); 
		if (score > 0) {
			GameCenterHelper.submitLeaderboardScore(activity.getResources().getString(R.string.main_leaderboard_id), score);
		}
		
	}
	
	/**
	 * Needs a running activity for its preferences; getRememberedSignInStatus reads the same key.
	 */
	@SuppressLint("ApplySharedPref")
	private static void rememberSignInStatus(boolean status) {
		Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
		
		SharedPreferences prefs = activity.getSharedPreferences("prefs", activity.MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putBoolean("game_center_signed_in_status", status);
		
		// commit instead of apply, so the status is written synchronously
		edit.commit();
	}
	
	/**
	 * Returns false when no status has been stored yet.
	 */
	public static boolean getRememberedSignInStatus() {
		Activity activity = ActivityTracker.getInstance().getCurrentRunningActivity();
		
		SharedPreferences prefs = activity.getSharedPreferences("prefs", activity.MODE_PRIVATE);
		
		return prefs.getBoolean("game_center_signed_in_status", false);
	}
	

}
