/*
 * Drives the Terms of Service flow for a session: query() runs a state check that may show an
 * approval dialog, authenticate first or mark outdated terms, while show() only displays the
 * terms. Dialog callbacks save the new status to the manager's store and re-run the check, which
 * ends by reporting true, false or null to the observer. Dialogs open in the caller's activity or,
 * when none was given, in a launched proxy activity. Reports and dialogs go through
 * runAfterFinish, which tears down progress, dialog and proxy first and, with a proxy open, defers
 * the action until onProxyClosed.
 */
package com.scoreloop.client.android.core.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.UsedByScoreloopApp;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.TermsOfService;
import com.scoreloop.client.android.core.settings.CommonSettings;
import com.scoreloop.client.android.core.settings.Settings;
import com.scoreloop.client.android.core.ui.ProxyActivity;
import com.scoreloop.client.android.core.ui.TermsOfServiceDialog;

import java.util.HashMap;
import java.util.Map;

public class TermsOfServiceController implements RequestControllerObserver, ProxyActivity.Delegate, TermsOfServiceDialog.Delegate {

	enum Mode {
		QUERY, SHOW
	}

	Activity activity;
	final Session session;
	TermsOfServiceDialog dialog;
	private final TermsOfServiceControllerObserver observer;
	/**
	 * Activity delivered by ProxyActivity.launch when no caller activity was given; cleared in
	 * finishActivities.
	 */
	Activity proxyActivity;
	/**
	 * Holds one action at a time; a second runAfterFinish call while a proxy is open overwrites
	 * it.
	 */
	private Runnable pendingAction;
	private ProgressDialog progressDialog;
	private AuthenticationController authenticationController;
	/**
	 * Set by query or show and used by onDismissed to pick which dialog to reopen.
	 */
	private Mode mode;

	@PublishedFor__3_0_0
	public TermsOfServiceController(final Session session, final TermsOfServiceControllerObserver observer) {
		if (observer == null) {
			throw new IllegalArgumentException("observer must not be null");
		}
		// A null session falls back to the current session.
		this.session = session == null ? Session.getCurrentSession() : session;
		this.observer = observer;
	}

	@PublishedFor__3_0_0
	public TermsOfServiceController(final TermsOfServiceControllerObserver observer) {
		this(null, observer);
	}
	
	@UsedByScoreloopApp
	public boolean isTermsOfServiceEnabled() {
		// True only when component 1, the object cast to TermsOfServiceManager below, exists and
		// is not the configured null manager class.
		return session.getComponent(1) != null
				&& session.getComponent(1).getClass().equals(CommonSettings.TermsOfService.nullTermsOfServiceManagerClass) == false;
	}

	/**
	 * Picks the next step: no requirement reports at once; a pending, outdated or rejected status
	 * shows the approval dialog when allowed; accepted terms first need an authenticated session
	 * and then a matching version.
	 */
	private void checkState() {
		if (!session.requiresTermsOfService()) {
			notifyObserver();
			return;
		}
		final TermsOfService tos = session.getUsersTermsOfService();
		switch (tos.getStatus()) {
		case PENDING:
		case OUTDATED:
		case REJECTED:
			if (session.isTermsOfServiceDialogAllowed()) {
				showQueryDialog();
				return;
			}
			// Dialog not allowed: the current status is reported, giving false for REJECTED and
			// null for PENDING or OUTDATED.
			break;
		case ACCEPTED:
			if (!session.isAuthenticated()) {
				// A non-null controller means authentication is already running, so a repeated
				// check waits for its callback rather than starting another.
				if (authenticationController == null) {
					Activity act = activity;
					if (act == null) {
						act = proxyActivity;
					}
					if (act != null) {
						// The progress dialog is shown only when some activity can host it.
						progressDialog = ProgressDialog.show(act, "Connecting...", "Please wait!");
					}
					authenticationController = new AuthenticationController(session, this);
					authenticationController.authenticate();
				}
				// Returns without notifying; the request callbacks below continue the flow.
				return;
			}
			if (!isVersionCurrent()) {
				resetOutdatedTerms();
				return;
			}
			break;
		default:
			return;
		}
		notifyObserver();
	}

	private TermsOfServiceManager getTermsOfServiceManager() {
		return (TermsOfServiceManager) session.getComponent(1);
	}

	/**
	 * Marks the terms OUTDATED and re-checks, which reaches the OUTDATED branch and shows the
	 * approval dialog if allowed.
	 */
	private void resetOutdatedTerms() {
		final TermsOfService tos = session.getUsersTermsOfService();
		tos.setStatus(TermsOfService.Status.OUTDATED);
		getTermsOfServiceManager().getStore().save(tos);
		dismissDialog();
		checkState();
	}

	/**
	 * Saves the accepted version and re-checks, so an unauthenticated session authenticates next
	 * and a version mismatch resets to OUTDATED.
	 */
	public final void onAccepted(final Integer version) {
		final TermsOfService tos = session.getUsersTermsOfService();
		tos.setVersion(version);
		tos.setStatus(TermsOfService.Status.ACCEPTED);
		getTermsOfServiceManager().getStore().save(tos);
		dismissDialog();
		checkState();
	}

	public final void onRejected() {
		final TermsOfService tos = session.getUsersTermsOfService();
		tos.setStatus(TermsOfService.Status.REJECTED);
		getTermsOfServiceManager().getStore().save(tos);
		// Reports directly; REJECTED maps to false in notifyObserver.
		notifyObserver();
	}

	private void dismissDialog() {
		if (dialog != null) {
			// Dismiss failures are swallowed so the reference is still cleared.
			try {
				dialog.dismiss();
			} catch (final Exception e) {
				// suppress
			}
			dialog = null;
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * The status is read when the action runs: ACCEPTED gives true, REJECTED false, anything else
	 * null; routing through runAfterFinish means the observer hears only after dialogs are torn
	 * down.
	 */
	private void notifyObserver() {
		runAfterFinish(new Runnable() {

			public final void run() {
				final TermsOfService.Status status = session.getUsersTermsOfService().getStatus();
				Boolean result = null;
				switch (status) {
				case ACCEPTED:
					result = true;
					break;
				case REJECTED:
					result = false;
					break;
				default:
					break;
				}
				observer.termsOfServiceControllerDidFinish(TermsOfServiceController.this, result);
			}
		});
	}

	private void finishActivities() {
		dismissProgress();
		dismissDialog();
		if (proxyActivity != null) {
			proxyActivity.finish();
			proxyActivity = null;
		}
	}

	private boolean isVersionCurrent() {
		final Integer currentVersion = session.getCurrentTermsOfService().getVersion();
		final Integer userVersion = session.getUsersTermsOfService().getVersion();
		// False when either version is missing; for example current 3 and user 2 is not current.
		return currentVersion != null && userVersion != null ? userVersion.intValue() == currentVersion.intValue() : false;
	}

	@PublishedFor__3_0_0
	public boolean isUpToDate() {
		if (!session.requiresTermsOfService()) {
			return true;
		}
		if (!session.isAuthenticated()) {
			return false;
		}
		final TermsOfService tos = session.getUsersTermsOfService();
		if (tos.getStatus() != TermsOfService.Status.ACCEPTED) {
			return false;
		}
		return isVersionCurrent();
	}

	public final void onActivityResult(final int resultCode, final Intent data) {
	}

	/**
	 * A dialog still referenced means the observer has not been told yet, so it is notified; then
	 * any action deferred by runAfterFinish runs.
	 */
	public final void onProxyClosed() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (final Exception e) {
				// suppress
			}
			notifyObserver();
		}
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	private void showDialog(final String urlString, final Map<String, String> params) {
		if (session.isMainThreadCheckEnabled()) {
			// With the main-thread check enabled, calls from other threads fail here before any UI
			// work.
			if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
				throw new IllegalStateException("you are not calling from the main thread context");
			}
		}

		runAfterFinish(new Runnable() {

			public final void run() {
				// Uses the caller's activity if given; otherwise launches a proxy and builds the
				// dialog once the proxy activity is delivered.
				if (activity != null) {
					dialog = new TermsOfServiceDialog(activity, urlString, params, TermsOfServiceController.this);
					dialog.show();
				} else {
					ProxyActivity.launch(new Continuation<Activity>() {

						public final void withValue(final Activity pendingActivity, final Exception error) {
							proxyActivity = pendingActivity;
							dialog = new TermsOfServiceDialog(proxyActivity, urlString, params, TermsOfServiceController.this);
							dialog.show();
						}

					}, session.getContext(), TermsOfServiceController.this);
				}
			}
		});
	}

	private void showQueryDialog() {
		final Map<String, String> params = new HashMap<String, String>();
		// Both flags are true for the approval form; showSettingsDialog sends both false.
		params.put("scoreloop_redirect", "true");
		params.put("ask_approval", "true");
		showDialog(Settings.userTermsUrl, params);
	}

	private void showSettingsDialog() {
		// Appends the user's version as a path segment, e.g. version 4 gives userTermsUrl followed
		// by "/4"; a null version leaves the base URL.
		final StringBuilder urlBuilder = new StringBuilder(Settings.userTermsUrl);
		final Integer version = session.getUsersTermsOfService().getVersion();
		if (version != null) {
			urlBuilder.append('/').append(version);
		}
		final Map<String, String> params = new HashMap<String, String>();
		params.put("scoreloop_redirect", "false");
		params.put("ask_approval", "false");
		showDialog(urlBuilder.toString(), params);
	}

	/**
	 * Checks the user's Terms of Service status, asks for acceptance in a
	 * TermsOfServiceDialog where needed and reports the result to the observer.
	 * 
	 * @param parentActivity
	 *            The activity in which the dialog shall be displayed; when null
	 *            a proxy activity is used.
	 */
	@PublishedFor__3_0_0
	public void query(final Activity parentActivity) {
		activity = parentActivity;
		mode = Mode.QUERY;
		checkState();
	}

	public void requestControllerDidFail(final RequestController aRequestController, final Exception exception) {
		// Only the authentication started in checkState is handled; on failure the status is
		// reported as it stands.
		if (aRequestController == authenticationController) {
			authenticationController = null;
			dismissProgress();
			notifyObserver();
		}
	}

	public void requestControllerDidReceiveResponse(final RequestController aRequestController) {
		if (aRequestController == authenticationController) {
			authenticationController = null;
			dismissProgress();
			// Outdated terms are reset; otherwise checkState runs again with the session now
			// authenticated.
			if (!isVersionCurrent()) {
				resetOutdatedTerms();
			} else {
				checkState();
			}
		}
	}

	/**
	 * Brings up TermsOfServiceDialog to show the Terms of Service without
	 * asking for approval.
	 * 
	 * @param parentActivity
	 *            The activity in which the dialog shall be displayed; when null
	 *            a proxy activity is used.
	 */
	@PublishedFor__3_0_0
	public void show(final Activity parentActivity) {
		activity = parentActivity;
		mode = Mode.SHOW;
		showSettingsDialog();
	}

	public final void onCancelled() {
		notifyObserver();
	}

	/**
	 * Reopens the dialog in the mode set by the last query or show call.
	 */
	public final void onDismissed() {
		if (mode == Mode.QUERY) {
			showQueryDialog();
		} else {
			showSettingsDialog();
		}
	}

	public final void onError() {
		notifyObserver();
	}

	/**
	 * Without a proxy, cleanup and action run at once; with a proxy, the action waits in
	 * pendingAction and runs from onProxyClosed after the proxy is finished.
	 */
	private void runAfterFinish(final Runnable action) {
		if (proxyActivity == null) {
			finishActivities();
			action.run();
		} else {
			pendingAction = action;
			finishActivities();
		}
	}

}
