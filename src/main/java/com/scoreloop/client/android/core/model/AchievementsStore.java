package com.scoreloop.client.android.core.model;

/**
 * Internal interface used for storing achievements locally. It provides the
 * necessary methods to load, access and store achievement values.
 */
public interface AchievementsStore {
	/**
	 * Implementations are called from background tasks by Achievement.persist.
	 */
	public void load();

	Achievement getAchievement(Award award);

	boolean isAvailable();

	void saveAchievement(Achievement achievement);
}
