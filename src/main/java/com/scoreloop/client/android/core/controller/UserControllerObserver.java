package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;

/**
 * Interface definition for informing call backs to be invoked when a session is complete.<br/> To
 * handle possible errors while executing a {@link UserController} method an interface
 * implementation is expected which derives from the {@link RequestControllerObserver}
 * interface definition.
 */
public interface UserControllerObserver extends RequestControllerObserver {

	/**
	 * Called to indicate that the {@link UserController UserController} failed on submitting an
	 * email already taken.
	 * 
	 * @param userController The user controller which performs the submit operation.
	 */
	@PublishedFor__1_0_0
	void userControllerDidFailOnEmailAlreadyTaken(UserController userController);

	/**
	 * Called to indicate that the {@link UserController UserController} failed on submitting an
	 * invalid email format.
	 * 
	 * @param userController The user controller which performs the submit operation.
	 */
	@PublishedFor__1_0_0
	void userControllerDidFailOnInvalidEmailFormat(UserController userController);

	/**
	 * Called to indicate that the {@link UserController UserController} failed on submitting a
	 * username already taken.
	 * 
	 * @param userController The user controller which performs the submit operation.
	 */
	@PublishedFor__1_0_0
	void userControllerDidFailOnUsernameAlreadyTaken(UserController userController);

}
