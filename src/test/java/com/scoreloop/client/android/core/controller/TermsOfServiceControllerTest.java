package com.scoreloop.client.android.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.scoreloop.client.android.core.ServerTestCase;
import com.scoreloop.client.android.core.model.Client;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.StandardTermsOfServiceStore;
import com.scoreloop.client.android.core.model.TermsOfService;
import com.scoreloop.client.android.core.settings.Settings;
import com.scoreloop.client.android.core.ui.ProxyActivity;
import com.scoreloop.client.android.core.ui.TermsOfServiceDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class TermsOfServiceControllerTest extends ServerTestCase implements TermsOfServiceControllerObserver {

	/**
	 * Number of clientDidAskUserForTermsOfService calls, each checked to run on the main looper.
	 */
	private int		asked;
	/**
	 * Counts TermsOfServiceController completions; accepted keeps the last result, which is null
	 * when the terms were left undecided.
	 */
	private int		finished;
	private Boolean	accepted;

	@Test
	public void requestWaitsUntilTheUserAcceptsTheTerms() throws Exception {
		final Session session = startWithTerms();
		new GameController(this).loadGame();
		// Loading the game makes the library start ProxyActivity, which is then built here as
		// Android would build it, showing the dialog.
		final Activity proxy = hostStartsProxyActivity();
		final Uri page = Uri.parse(shadowOf(termsPage()).getLastLoadedUrl());
		// The first ask loads the unversioned terms URL with ask_approval=true.
		assertEquals(Settings.userTermsUrl, page.buildUpon().clearQuery().build().toString());
		assertEquals("true", page.getQueryParameter("ask_approval"));
		// Until the terms are answered, not even the session request has gone out.
		assertTrue(server.receivedFor("/service/session").isEmpty());

		// Accepting version 1 releases the held request: the game loads, the proxy finishes, and
		// the store records ACCEPTED at version 1.
		pageAnswers("scoreloop://tos/accepted?version=1");
		awaitAnswer();
		assertEquals("Stand-in Racer", session.getGame().getName());
		assertEquals(Boolean.TRUE, termsAnswer);
		assertTrue(proxy.isFinishing());
		assertEquals(TermsOfService.Status.ACCEPTED, storedTerms().getStatus());
		assertEquals(Integer.valueOf(1), storedTerms().getVersion());
	}

	@Test
	public void acceptedTermsAreKeptUntilTheServerHasNewerOnes() throws Exception {
		final Session session = startWithTerms();
		final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		new TermsOfServiceController(session, this).query(game);
		// query shows the dialog inside the given activity, so the WebView's context wraps that
		// activity.
		assertSame(game, ((ContextWrapper) termsPage().getContext()).getBaseContext());
		pageAnswers("scoreloop://tos/accepted?version=1");
		waitFor(() -> finished == 1);
		assertEquals(Boolean.TRUE, accepted);
		// show on accepted terms loads the versioned page, userTermsUrl/1, with
		// ask_approval=false.
		new TermsOfServiceController(session, this).show(game);
		final Uri page = Uri.parse(shadowOf(termsPage()).getLastLoadedUrl());
		assertEquals(Settings.userTermsUrl + "/1", page.buildUpon().clearQuery().build().toString());
		assertEquals("false", page.getQueryParameter("ask_approval"));
		// Cancelling a show still finishes the controller, and accepted stays TRUE because the
		// acceptance was kept.
		ShadowDialog.getLatestDialog().cancel();
		assertEquals(2, finished);
		assertEquals(Boolean.TRUE, accepted);

		// a restart keeps the acceptance: requests go on without asking
		startWithTerms();
		new GameController(this).loadGame();
		awaitAnswer();
		// No activity was started, so the stored acceptance let the request through without a
		// dialog.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		// terms newer than the accepted ones are asked for again after the sign-in
		server.termsVersion = 2;
		// With version 2 on the server, the stored acceptance becomes OUTDATED once the new
		// session signs in, so the proxy starts again.
		startWithTerms();
		new GameController(this).loadGame();
		hostStartsProxyActivity();
		assertEquals(TermsOfService.Status.OUTDATED, storedTerms().getStatus());
		pageAnswers("scoreloop://tos/accepted?version=2");
		awaitAnswer();
		assertEquals(Integer.valueOf(2), storedTerms().getVersion());
	}

	@Test
	public void rejectionFailsRequestsForAWeek() throws Exception {
		startWithTerms();
		new GameController(this).loadGame();
		hostStartsProxyActivity();
		// A rejection fails the held request with TermsOfServiceException and is stored as
		// REJECTED.
		pageAnswers("scoreloop://tos/rejected");
		expectFailure(TermsOfServiceException.class);
		assertEquals(Boolean.FALSE, termsAnswer);
		assertEquals(TermsOfService.Status.REJECTED, storedTerms().getStatus());

		// later requests fail at once, after a restart too, and nothing reaches the server
		startWithTerms();
		new GameController(this).loadGame();
		expectFailure(TermsOfServiceException.class);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		// The empty received list shows the refusal comes before any request, the session one
		// included.
		assertTrue(server.received.isEmpty());

		// a rejection older than a week is asked again at the next start
		context().getSharedPreferences("com.scoreloop.terms_and_conditions", Context.MODE_PRIVATE).edit()
				.putString("version", "{\"status\":3,\"date\":\"2000-01-01T00:00:00Z\"}").commit();
		// Startup turns the expired rejection into PENDING, and the next request asks again.
		assertEquals(TermsOfService.Status.PENDING, startWithTerms().getUsersTermsOfService().getStatus());
		new GameController(this).loadGame();
		hostStartsProxyActivity();
	}

	@Test
	public void termsLeftUndecidedFailTheWaitingRequest() throws Exception {
		final Session session = startWithTerms();
		final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		new TermsOfServiceController(session, this).query(game);
		// with a page to go back to, back goes back and leaves the terms showing
		shadowOf(termsPage()).pushEntryToHistory(shadowOf(termsPage()).getLastLoadedUrl());
		shadowOf(termsPage()).pushEntryToHistory(Settings.userTermsUrl + "/1");
		final Dialog dialog = ShadowDialog.getLatestDialog();
		final KeyEvent.DispatcherState keys = new KeyEvent.DispatcherState(); // an attached window's
		// Down and up share one DispatcherState, so the pair is tracked as one full back press.
		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(dialog, keys, dialog);
		new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(dialog, keys, dialog);
		// Back went to the earlier page once, and the dialog stayed open with nothing finished.
		assertEquals(1, shadowOf(termsPage()).getGoBackInvocations());
		assertEquals(0, finished);
		// Cancelling without an answer finishes with a null result.
		ShadowDialog.getLatestDialog().cancel();
		assertEquals(1, finished);
		assertNull(accepted);

		// the proxy activity closed by the user while the terms show
		new GameController(this).loadGame();
		// Finishing the proxy while the dialog shows fails the request with a plain
		// RequestControllerException, after one ask with a null answer, and closes the dialog.
		hostStartsProxyActivity().finish();
		expectFailure(RequestControllerException.class);
		assertTrue(asked == 1 && termsAnswer == null && !ShadowDialog.getLatestDialog().isShowing());

		// the game does not let the library ask
		askForTerms = false;
		// The request still fails and the callback still runs, raising asked to 2, but no activity
		// starts and the terms stay PENDING.
		new GameController(this).loadGame();
		expectFailure(RequestControllerException.class);
		assertEquals(2, asked);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		assertEquals(TermsOfService.Status.PENDING, storedTerms().getStatus());
	}

	@Override
	public void clientDidAskUserForTermsOfService(final Client client, final Boolean answer) {
		assertTrue(Looper.getMainLooper().isCurrentThread());
		asked++;
		// Passed on so that the base class's handling still runs.
		super.clientDidAskUserForTermsOfService(client, answer);
	}

	public void termsOfServiceControllerDidFinish(final TermsOfServiceController controller, final Boolean result) {
		finished++;
		accepted = result;
	}

	private Session startWithTerms() throws Exception {
		// Each call builds a new Client, so the only state carried over is what was stored.
		return new Client(variant("terms"), null, null, this).getSession();
	}

	private static TermsOfService storedTerms() {
		return (TermsOfService) new StandardTermsOfServiceStore(context()).load();
	}

	/** The request failed, at once or later, with an exception of the type. */
	private void expectFailure(final Class<? extends Exception> type) throws InterruptedException {
		waitFor(() -> failure != null);
		// The exact class is compared, so a subclass of the expected type fails; failure is then
		// cleared for the next wait.
		assertEquals(type, failure.getClass());
		failure = null;
	}

	/** The proxy activity the library asked for, started as Android starts it. */
	private static Activity hostStartsProxyActivity() throws InterruptedException {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the intent, so later peekNextStartedActivity checks see
		// only newer starts.
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProxyActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
	}

	private static WebView termsPage() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof TermsOfServiceDialog && dialog.isShowing());
		// The WebView is taken as the first child of the dialog's content view.
		return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The page navigates to a URL, as the dialog's own WebViewClient sees it. */
	private static void pageAnswers(final String url) {
		final WebView page = termsPage();
		// The WebViewClient must claim the link by returning true, so the WebView never loads it
		// itself.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
	}
}
