/*
 * Tests SocialProviderController's connect flows through the observer callbacks, each of which
 * writes one word into outcome for awaitOutcome to wait on, check and clear. Twitter runs through
 * a web authorize dialog: the page's URL is posted as a filled-in form to the server, and the
 * redirect that comes back is fed to the dialog's WebViewClient. Facebook's authorize answer is
 * queued with Facebook.answerNextAuthorize before connect. The last test checks how
 * RequestControllerException.fromResponse reads error codes and disconnected provider lists from
 * an error body.
 */
package com.scoreloop.client.android.core.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.android.Facebook;
import com.scoreloop.client.android.core.ServerTestCase;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.SocialProvider;
import com.scoreloop.client.android.core.server.Response;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SocialProviderControllerTest extends ServerTestCase implements SocialProviderControllerObserver {

	/**
	 * Last observer result, null while waiting; awaitOutcome clears it so each connect is judged
	 * on its own.
	 */
	private String	outcome;

	@Test
	public void twitterConnectSendsTheCredentialsToTheGameServer() throws Exception {
		final Session session = startClient().getSession();
		connect("com.twitter.v1");
		final WebView page = authorizePage();
		// The Location the sign-in redirects to is handed to the WebViewClient as the page's next
		// navigation, which completes the connect.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn(page, "screen_name=alice&password=alice-pw"));
		awaitOutcome("succeeded");

		// The first update sent for the user must carry the Twitter credentials under
		// social_providers.
		final JSONObject sent = server.receivedFor("/service/users/" + session.getUser().getIdentifier()).get(0).getJSONObject("body")
				.getJSONObject("user").getJSONObject("social_providers").getJSONObject("com.twitter.v1");
		assertEquals("alice", sent.getString("screen_name"));
		// Stripping the "-access" suffix from the token and the "access-secret-" prefix from the
		// secret must leave the same core, so X-access pairs only with access-secret-X.
		assertEquals(sent.getString("token").replace("-access", ""), sent.getString("token_secret").replace("access-secret-", ""));
		// The server's stored copy must serialize exactly like what was sent.
		assertEquals(sent.toString(), server.users.values().iterator().next().getJSONObject("social_providers").getJSONObject("com.twitter.v1").toString());
	}

	@Test
	public void twitterCancelInvalidCredentialsAndFailures() throws Exception {
		startClient();
		connect("com.twitter.v1");
		WebView page = authorizePage();
		// Submitting the form's deny choice yields a redirect that the controller reports as a
		// cancel.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, signIn(page, "deny=Cancel"));
		awaitOutcome("cancelled");

		connect("com.twitter.v1");
		authorizePage();
		// Cancelling the dialog itself also ends as cancelled.
		ShadowDialog.getLatestDialog().cancel();
		awaitOutcome("cancelled");

		// a callback for another request token, and one for this token with a verifier Twitter did not give
		connect("com.twitter.v1");
		page = authorizePage();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "oauth-callback://twitter?oauth_token=other&oauth_verifier=v");
		awaitOutcome("invalid credentials");
		connect("com.twitter.v1");
		page = authorizePage();
		// The real request token is read from the authorize URL, so only the verifier is wrong;
		// the connect then fails rather than reporting invalid credentials.
		final String token = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("oauth_token");
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "oauth-callback://twitter?oauth_token=" + token + "&oauth_verifier=forged");
		awaitOutcome("failed");

		connect("com.twitter.v1");
		page = authorizePage();
		// A load error reported to the WebViewClient fails the connect and must close the dialog.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", shadowOf(page).getLastLoadedUrl());
		awaitOutcome("failed");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// None of these attempts reached /service/session.
		assertEquals(0, server.receivedFor("/service/session").size());
	}

	@Test
	public void facebookConnectCancelAndCompletionWithoutToken() throws Exception {
		final Session session = startClient().getSession();
		final Bundle values = new Bundle();
		values.putString("access_token", "fb-token");
		// The stub's next authorize returns this bundle, and its access_token is sent as token.
		Facebook.answerNextAuthorize(values);
		connect("com.facebook.v1");
		awaitOutcome("succeeded");
		assertEquals("{\"token\":\"fb-token\"}", server.receivedFor("/service/users/" + session.getUser().getIdentifier()).get(0)
				.getJSONObject("body").getJSONObject("user").getJSONObject("social_providers").getJSONObject("com.facebook.v1").toString());

		connect("com.facebook.v1");
		// With no answer queued, the connect ends cancelled.
		awaitOutcome("cancelled");
		// An answer without access_token fails the connect.
		Facebook.answerNextAuthorize(new Bundle());
		connect("com.facebook.v1");
		awaitOutcome("failed");
	}

	@Test
	public void disconnectedProvidersComeFromTheErrorDetails() throws Exception {
		// Details 0x3 gives both providers in this order, and 0x4 gives an empty list.
		assertEquals(Arrays.asList("com.facebook.v1", "com.twitter.v1"), disconnected(0x3));
		assertEquals(Arrays.asList(), disconnected(0x4));
		// an error without a code
		final JSONObject body = new JSONObject().put("error", new JSONObject().put("message", "gone"));
		assertEquals(0, RequestControllerException.fromResponse(new Response(body, 500, null)).getErrorCode());
	}

	/**
	 * Builds a 403 error body with code 110 and the given details, then returns the list the
	 * exception stores under the disconnected-providers key; the cast assumes that value is a
	 * List.
	 */
	private List<String> disconnected(final int details) throws Exception {
		final JSONObject body = new JSONObject().put("error", new JSONObject().put("code", 110).put("message", "gone").put("details", details));
		final RequestControllerException exception = RequestControllerException.fromResponse(new Response(body, 403, null));
		return (List<String>) exception.getUserInfo().get(RequestControllerException.INFO_KEY_DISCONNECTED_PROVIDER_IDENTIFIERS);
	}

	private void connect(final String identifier) {
		// Connects every supported provider whose identifier matches; an unknown identifier
		// connects nothing.
		for (final SocialProvider provider : SocialProvider.getSupportedProviders()) {
			if (provider.getIdentifier().equals(identifier)) {
				SocialProviderController.getSocialProviderController(null, this, provider).connect(Robolectric.buildActivity(Activity.class).setup().get());
			}
		}
	}

	/** The web view of the authorize dialog once it shows. */
	private static WebView authorizePage() throws Exception {
		// Waits for a showing dialog, then searches its views breadth-first; with no WebView the
		// list empties and get(0) throws.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		final List<View> views = new ArrayList<View>(Arrays.asList(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		while (!(views.get(0) instanceof WebView)) {
			final View view = views.remove(0);
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				views.add(((ViewGroup) view).getChildAt(i));
			}
		}
		return (WebView) views.get(0);
	}

	/** Posts the page's form as the user fills it in; returns where Twitter sends the browser next. */
	private static String signIn(final WebView page, final String form) throws Exception {
		final String token = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("oauth_token");
		// Redirects are not followed, so the 302's Location can be returned instead of loaded.
		final HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		final OutputStream out = connection.getOutputStream();
		// The request token from the page URL is sent first, followed by the given form fields,
		// encoded as UTF-8.
		out.write(("oauth_token=" + token + "&" + form).getBytes("UTF-8"));
		out.close();
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	private void awaitOutcome(final String expected) throws Exception {
		waitFor(() -> outcome != null);
		assertEquals(expected, outcome);
		// Cleared so the next awaitOutcome waits for a new callback instead of seeing this one.
		outcome = null;
	}

	public void socialProviderControllerDidSucceed(final SocialProviderController controller) {
		outcome = "succeeded";
	}

	public void socialProviderControllerDidEnterInvalidCredentials(final SocialProviderController controller) {
		outcome = "invalid credentials";
	}

	public void socialProviderControllerDidFail(final SocialProviderController controller, final Throwable throwable) {
		outcome = "failed";
	}

	public void socialProviderControllerDidCancel(final SocialProviderController controller) {
		outcome = "cancelled";
	}
}
