package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;

/**
 * Interface definition for a callback to be invoked when a {@link ChallengeController ChallengeController}
 * session is complete.<br/>
 * To handle possible errors while executing a {@link ChallengeController ChallengeController} method an interface 
 * implementation is expected which derives from the {@link RequestControllerObserver RequestControllerObserver}
 * interface definition.
 */
public interface ChallengeControllerObserver extends RequestControllerObserver {

	/**
	 * Called if accepting a challenge failed.
	 * 
	 * @param challengeController The challengeController which failed to accept a challenge.
	 */
	@PublishedFor__1_0_0
	void challengeControllerDidFailToAcceptChallenge(ChallengeController challengeController);

	/**
	 * Called if rejecting a challenge failed.
	 * 
	 * @param challengeController The challengeController which failed to reject a challenge.
	 */
	@PublishedFor__1_0_0
	void challengeControllerDidFailToRejectChallenge(ChallengeController challengeController);

	/**
	 * Called to indicate that the {@link ChallengeController ChallengeController} failed due to
	 * insufficient balance.
	 * 
	 * @param challengeController The challenge controller which failed.
	 */
	@PublishedFor__1_0_0
	void challengeControllerDidFailOnInsufficientBalance(ChallengeController challengeController);
}
