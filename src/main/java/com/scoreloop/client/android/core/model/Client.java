/*
 * Builds the single session from a scoreloop.properties asset plus constructor arguments. A
 * constructor merges credentials into the loaded properties. configure then validates them, checks
 * manifest permissions and creates the Game, Server and Session. It makes that session current,
 * installs a terms-of-service manager and the default formatters, and finally enables payment
 * providers. Later calls such as getGameLevels or setGameModes read and change the Game held by
 * that session, and destroy shuts the session down and clears the current one. The Client also
 * relays session callbacks to its ClientObserver.
 */
package com.scoreloop.client.android.core.model;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Process;

import com.scoreloop.client.android.core.PublishedFor__1_0_0;
import com.scoreloop.client.android.core.PublishedFor__2_0_0;
import com.scoreloop.client.android.core.PublishedFor__2_2_0;
import com.scoreloop.client.android.core.PublishedFor__2_3_0;
import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.UsedByScoreloopApp;
import com.scoreloop.client.android.core.controller.PendingPaymentProcessor;
import com.scoreloop.client.android.core.controller.TermsOfServiceManager;
import com.scoreloop.client.android.core.daemon.SxException;
import com.scoreloop.client.android.core.daemon.SxInterface;
import com.scoreloop.client.android.core.server.Server;
import com.scoreloop.client.android.core.settings.CommonSettings;
import com.scoreloop.client.android.core.settings.Settings;
import com.scoreloop.client.android.core.util.Destroyable;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Client implements SessionObserver, Destroyable {
	/**
	 * Maps a boolean property key to the payment provider kind that initPaymentProviders enables
	 * when that property is true.
	 */
	private static final Map<String, String>	paymentProviderKinds;

	static {
		paymentProviderKinds = new HashMap<String, String>();
		paymentProviderKinds.put("payment.paypalx", "paypal_mobile");
		paymentProviderKinds.put("payment.creditcard", "credit_card");
		paymentProviderKinds.put("payment.fortumo", "fortumo");
		paymentProviderKinds.put("payment.slvirtualcurrency", "game_currency");
		paymentProviderKinds.put("payment.googlecheckout", "google_checkout");
		paymentProviderKinds.put("payment.googlemarket", "google_market");
	}

	/**
	 * Only a trimmed, case-insensitive "true" yields true; any other present value, such as "yes"
	 * or "1", yields false, and def is returned only when the key is absent.
	 */
	private static boolean getBooleanProperty(Properties properties, String property, boolean def) {
		final String value = properties.getProperty(property);
		if (value != null) {
			return "true".equalsIgnoreCase(value.trim());
		}
		return def;
	}

	/**
	 * Never returns null: a missing asset manager, a missing asset or a read failure all give an
	 * empty Properties, which configure then rejects for lacking game.id and game.secret.
	 */
	@PublishedFor__2_0_0
	public static Properties getProperties(Context context) {
		final Properties properties = loadPropertiesFromAssets(context.getApplicationContext());
		return properties == null ? new Properties() : properties;
	}

	/**
	 * The new Client is not kept here; its session is still reachable because configure registers
	 * it through Session.setCurrentSession.
	 */
	@PublishedFor__2_3_0
	public static void init(Context context, String secret, ClientObserver observer) {
		new Client(context, secret, observer);
	}

	/**
	 * Returns null rather than throwing when assets are unavailable or the file cannot be opened
	 * or parsed; the finally block closes the stream even when load fails.
	 */
	private static Properties loadPropertiesFromAssets(Context context) {
		final AssetManager assetManager = context.getAssets();
		if (assetManager == null) {
			return null;
		}
		try {
			final InputStream inputStream = assetManager.open("scoreloop.properties");
			try {
				final Properties properties = new Properties();
				properties.load(inputStream);
				return properties;
			} catch (IOException ignore) {
			} finally {
				inputStream.close();
			}
		} catch (IOException ignore) {}
		return null;
	}

	/**
	 * Checks presence only, so an empty or blank value passes.
	 */
	private static void requireProperty(Properties properties, String property) {
		if (properties.getProperty(property) == null) {
			throw new IllegalStateException("property " + property + " must not be null");
		}
	}

	/**
	 * Only fills a missing key; with a null default the key stays absent, so later
	 * getTrimmedProperty calls return null for it.
	 */
	private static void setDefaultProperty(Properties properties, String property, String def) {
		if (properties.getProperty(property) == null) {
			new StringBuilder().append("property ").append(property).append(" should not be null. Using default ").append(def).append(" instead");
			if (def != null) {
				properties.setProperty(property, def);
			}
		}
	}

	/**
	 * Requires INTERNET, plus READ_PHONE_STATE when gameId is null. If the package requests no
	 * permissions or lacks any required one, it throws IllegalStateException listing every
	 * required permission as a uses-permission line; NameNotFoundException for the own package
	 * skips the check.
	 */
	private static void checkRequiredPermissions(Context ctx, String gameId) {
		try {
			final List<String> required = new LinkedList<String>();
			required.add(Manifest.permission.INTERNET);

			if (null == gameId) {
				required.add(Manifest.permission.READ_PHONE_STATE);
			}

			final PackageManager pm = ctx.getPackageManager();
			final String packageName = ctx.getPackageName();
			final PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);

			final boolean valid;
			if (info.requestedPermissions == null) {
				valid = false;
			} else {
				final Set<String> requested = new HashSet<String>();
				Collections.addAll(requested, info.requestedPermissions);
				boolean checked = true;
				for (final String permission : required) {
					// Stops at the first required permission the manifest does not request.
					checked = checked && requested.contains(permission);
					if (!checked) {
						break;
					}
				}
				valid = checked;
			}

			if (!valid) {
				final StringBuilder sb = new StringBuilder();
				sb.append("\n  !!! ")
						.append("Playboard currently requires you to add the following permissions to your AndroidManifest.xml file:");
				for (final String permission : required) {
					sb.append("\n  !!! ").append("<uses-permission android:name=\"" + permission + "\" />");
				}
				throw new IllegalStateException(sb.toString());
			}
		} catch (PackageManager.NameNotFoundException e) {}
	}

	/**
	 * Receives terms-of-service callbacks; may be null, in which case onSessionChanged does
	 * nothing and isSessionValid reports true.
	 */
	private ClientObserver	observer;
	/**
	 * Created in configure and set back to null by destroy.
	 */
	private Session			session;

	/**
	 * Obtains the BBID; stays null if its construction throws, and destroy closes it only when
	 * set.
	 */
	private SxInterface		sxInterface;

	/**
	 * Leaves every field null and runs no configuration.
	 */
	Client() {}

	/**
	 * game.id must come from the properties file, while a game.secret in that file is refused, so
	 * the secret is supplied only through this argument.
	 */
	@PublishedFor__2_3_0
	public Client(Context ctx, String secret, ClientObserver observer) {
		if (ctx == null) {
			throw new IllegalArgumentException("the application context must not be null");
		}
		if (secret == null) {
			throw new IllegalArgumentException("the secret must not be null");
		}
		final Properties properties = Client.getProperties(ctx);
		if (properties.getProperty("game.secret") != null) {
			throw new IllegalStateException("remove game.secret from the scoreloop.properties file!");
		}
		properties.setProperty("game.secret", secret);
		configure(ctx, observer, properties);
	}

	/**
	 * If the game is initialized with identifier and secret like this, they are overriding the values in the properties file.
	 * If at least one of them is <code>null</code>, both are ignored.
	 */
	@PublishedFor__1_0_0
	public Client(Context ctx, String gameIdentifier, String gameSecret, ClientObserver observer) {
		if (ctx == null) {
			throw new IllegalArgumentException("the application context must not be null");
		}
		// When either argument is null the file's values are used unchanged, and configure fails
		// if the file lacks them.
		final Properties properties = Client.getProperties(ctx);
		if (gameIdentifier != null && gameSecret != null) {
			properties.setProperty("game.id", gameIdentifier);
			properties.setProperty("game.secret", gameSecret);
		}
		configure(ctx, observer, properties);
	}

	/**
	 * Enables each kind whose property is true, visiting keys in HashMap order, then starts the
	 * pending payment processor in every case, so the session must already exist.
	 */
	private void initPaymentProviders(Properties properties) {
		for (final String property : paymentProviderKinds.keySet()) {
			final String kind = paymentProviderKinds.get(property);
			if (getBooleanProperty(properties, property, false)) {
				PaymentProvider.initializeKind(kind, session.getPaymentContext());
			}
		}
		final PendingPaymentProcessor processor = PendingPaymentProcessor.getInstance(getSession());
		processor.start(getSession());
	}

	@PublishedFor__3_0_0
	public Set<String> getSupportedPaymentProviderKinds() {
		return PaymentProvider.getRegisteredKinds();
	}

	/**
	 * The session is shut down and detached before the SX connection is closed; an IOException on
	 * close is ignored.
	 */
	@PublishedFor__3_0_0
	public void destroy() {
		session.shutdown();
		session = null;
		Session.setCurrentSession(null);
		if (sxInterface != null) {
			try {
				sxInterface.close();
			} catch (IOException ignore) {}
		}
	}

	@PublishedFor__1_0_0
	public Range getGameLevels() {
		if (session.getGame() == null) {
			throw new IllegalStateException("canno access game levels without a game");
		}
		return !session.getGame().hasLevels() ? new Range(0, 1) : new Range(session.getGame().getMinLevel(),
				session.getGame().getLevelCount());
	}

	@PublishedFor__1_0_0
	public Range getGameModes() {
		if (session.getGame() == null) {
			throw new IllegalStateException("cannot access game modes without a game");
		}
		return session.getGame() == null ? new Range(0, 1) : new Range(session.getGame().getMinMode(), session.getGame().getModeCount());
	}

	@PublishedFor__2_2_0
	public String getInfoString() {
		try {
			final JSONObject info = new JSONObject();
			info.put("version", "3.1.2-b68");
			return info.toString();
		} catch (JSONException ignore) {}
		return "";
	}

	@PublishedFor__3_0_0
	@UsedByScoreloopApp
	public static String getSDKVersion() {
		return "3.1.2";
	}

	@PublishedFor__1_0_0
	public Session getSession() {
		return session;
	}

	/**
	 * Returns null for an absent key, so callers must handle null before parsing.
	 */
	private static String getTrimmedProperty(Properties properties, String property) {
		final String value = properties.getProperty(property);
		return value == null ? null : value.trim();
	}

	private void configure(Context ctx, ClientObserver observer, Properties properties) {

		// Try to load Settings class dynamically.
		try {
			// Settings.init is called by reflection and any exception is ignored;
			// Settings.serverUrl is read further down.
			final Class<?> clazz = Class.forName("com.scoreloop.client.android.core.settings.Settings");
			final Method init = clazz.getDeclaredMethod("init", Properties.class);
			init.invoke(null, properties);
		} catch (Exception ignore) {}

		this.observer = observer;
		Game game = null;
		// Read before validation; requireProperty only rejects absent keys, so a blank value trims
		// to an empty string and still passes.
		final String gameIdentifier = getTrimmedProperty(properties, "game.id");
		final String gameSecret = getTrimmedProperty(properties, "game.secret");

		requireProperty(properties, "game.id");
		requireProperty(properties, "game.secret");
		// Only game.version gets a real default; the null defaults leave the other keys absent.
		setDefaultProperty(properties, "game.name", null);
		setDefaultProperty(properties, "game.version", "1.0");
		setDefaultProperty(properties, "currency.code", null);
		setDefaultProperty(properties, "currency.name.singular", null);
		setDefaultProperty(properties, "currency.name.plural", null);
		setDefaultProperty(properties, "format.money", null);
		setDefaultProperty(properties, "format.score", null);

		Integer minMode = null, maxMode = null;
		// game.mode.min must parse as an integer of at least 0 and game.mode.max as at least 1; a
		// parse error or out-of-range value becomes IllegalStateException carrying the cause.
		try {
			final String min = getTrimmedProperty(properties, "game.mode.min");
			minMode = min == null ? null : Integer.parseInt(min);
			if (minMode != null && minMode.intValue() < 0) {
				throw new Exception();
			}
		} catch (Exception e) {
			throw new IllegalStateException("property game.mode.min must be a valid integer >= 0", e);
		}
		try {
			final String max = getTrimmedProperty(properties, "game.mode.max");
			maxMode = max == null ? null : Integer.parseInt(max);
			if (maxMode != null && maxMode.intValue() <= 0) {
				throw new Exception();
			}
		} catch (Exception e) {
			throw new IllegalStateException("property game.mode.max must be a valid integer >= 1", e);
		}
		// Modes are optional, but if one is given both are required and min must be strictly
		// lower: min 0 with max 3 passes, min 2 with max 2 fails.
		if (minMode != null || maxMode != null) {
			if (minMode == null || maxMode == null) {
				throw new IllegalStateException("you have to provide both game.mode.min and game.mode.max");
			}
			if (minMode.intValue() >= maxMode.intValue()) {
				throw new IllegalStateException("game.mode.min must be less than game.mode.max");
			}
		}

		// Runs before any server or session object is created, so a misconfigured manifest fails
		// before any of them exist.
		checkRequiredPermissions(ctx, gameIdentifier);

		// Both values are non-null after requireProperty, so this branch always builds the Game,
		// and reparsing the modes cannot fail because they were validated above.
		if (gameIdentifier != null && gameSecret != null) {
			game = new Game(gameIdentifier, gameSecret);
			game.setVersion(getTrimmedProperty(properties, "game.version"));
			game.setName(getTrimmedProperty(properties, "game.name"));

			String intProp = getTrimmedProperty(properties, "game.mode.min");
			if (intProp != null) {
				game.setMinMode(Integer.valueOf(Integer.parseInt(intProp)));
			}
			intProp = getTrimmedProperty(properties, "game.mode.max");
			if (intProp != null) {
				game.setMaxMode(Integer.valueOf(Integer.parseInt(intProp)));
			}
			game.setScoreOrdering(new ScoreOrdering(getTrimmedProperty(properties, "game.score.ordering")));
		}

		Server server;
		try {
			// A Settings.serverUrl set by Settings.init overrides the built-in endpoint; a
			// malformed URL is rethrown as IllegalStateException.
			server = new Server(ctx, new URL(Settings.serverUrl != null ? Settings.serverUrl : "https://api.playboard.example/bayeux"));
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}

		if (game != null) {
			try {
				// Credentials are nested under Game.JSON_KEY as id, secret and version before
				// being handed to the server.
				final JSONObject gameParams = new JSONObject();
				final JSONObject gameContent = new JSONObject();
				gameContent.put("id", game.getIdentifier());
				gameContent.put("secret", game.getSecret());
				gameContent.put("version", game.getVersion());
				gameParams.put(Game.JSON_KEY, gameContent);
				server.setGameCredentials(gameParams);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		// check if the SX is accessible and gaining the BBID from there
		String sxBbid = null;
		try {
			// Keyed by this process id; only the corporate liable mode error aborts, and any other
			// SxException leaves sxBbid null and initialization continues.
			sxInterface = new SxInterface(Integer.toString(Process.myPid()));
			sxBbid = sxInterface.getBbid();
		} catch (SxException sxe) {
			if (sxe.getCode() == SxException.Code.CORPORATE_LIABLE_MODE) {
				throw new ScoreloopNotAccessibleException("Playboard not accessible due to corporate liable mode");
			} else {
				new StringBuilder().append("SX not operable: ").append(sxe.getCode());
			}
		}

		// The session is created and made current before the terms-of-service manager and payment
		// providers, both of which use it.
		session = new Session(this, server);
		session.setGame(game);
		session.setSxBbid(sxBbid);
		Session.setCurrentSession(session);

		if (ctx instanceof Service) {
			// A service is attached directly.
			attachToContext(ctx);
		} else {
			// Anything else is attached through its application context.
			attachToContext(ctx.getApplicationContext());
		}
		// Enforced only when no BBID was obtained and terms_of_service.enforce is absent or true.
		session.setTermsOfServiceEnforced(sxBbid == null && getBooleanProperty(properties, "terms_of_service.enforce", true));
		if (session.isTermsOfServiceEnforced()) {
			try {
				// If the standard manager fails with IllegalArgumentException, the null manager is
				// installed instead.
				initTermsOfServiceManager(CommonSettings.TermsOfService.standardTermsOfServiceManagerClass);
			} catch (final IllegalArgumentException ignore) {
				initTermsOfServiceManager(CommonSettings.TermsOfService.nullTermsOfServiceManagerClass);
			}
		} else {
			initTermsOfServiceManager(CommonSettings.TermsOfService.nullTermsOfServiceManagerClass);
		}

		// Money format defaults to "%.2f %s"; currency code and names stay null when absent.
		ScoreFormatter.setDefaultScoreFormatter(new ScoreFormatter(getTrimmedProperty(properties, "format.score")));
		String moneyFormat = getTrimmedProperty(properties, "format.money");
		if (moneyFormat == null) {
			moneyFormat = "%.2f %s";
		}
		moneyFormat = moneyFormat.trim();
		MoneyFormatter.setDefaultMoneyFormatter(new MoneyFormatter(moneyFormat, getTrimmedProperty(properties, "currency.name.singular"),
				getTrimmedProperty(properties, "currency.name.plural")));
		Money.setDefaultCurrencyCode(getTrimmedProperty(properties, "currency.code"));
		Money.setDefaultCurrencyNamePlural(getTrimmedProperty(properties, "currency.name.plural"));
		session.setMainThreadEnforced(getBooleanProperty(properties, "main_thread.enforce", true));
		// Falls back to 20 when the key is missing or not an integer.
		session.setMaxLocalLeaderboardScores(getIntProperty(properties, "local.leaderboard.max.scores"));
		session.setOfflineScoreSupport(getBooleanProperty(properties, "network.offline.support.score", false));

		// Runs last because it needs the fully configured session.
		initPaymentProviders(properties);
	}

	/**
	 * Any failure, including an absent key, yields 20: "abc" gives 20, and so does " 30", because
	 * the value is not trimmed before parsing.
	 */
	private static int getIntProperty(Properties properties, String property) {
		try {
			return Integer.parseInt(properties.getProperty(property));
		} catch (Exception ignore) {}
		return 20;
	}

	/**
	 * Builds clazz through its Session constructor, registers it under slot 1, loads the stored
	 * terms and sets them on the session. Any failure, including a class that is not a
	 * TermsOfServiceManager, is wrapped in IllegalArgumentException, which configure uses to fall
	 * back to the null manager.
	 */
	private void initTermsOfServiceManager(Class<?> clazz) {
		try {
			final TermsOfServiceManager manager;
			final Constructor<?> constructor = clazz.getConstructor(Session.class);
			final Object object = constructor.newInstance(session);
			if (object instanceof TermsOfServiceManager) {
				manager = (TermsOfServiceManager) object;
			} else {
				throw new Exception("Class does not implement TermsOfServiceManager");
			}
			session.registerManager(1, manager);
			final TermsOfServiceStore store = manager.getStore();
			// A null stored value fails on the next line and is wrapped like any other exception.
			final TermsOfService termsOfService = (TermsOfService) store.load();
			if (termsOfService.getStatus() == TermsOfService.Status.REJECTED) {
				// a rejection older than one week becomes pending again
				if (new Date().getTime() - termsOfService.getDate().getTime() > 604800000L) {
					termsOfService.setStatus(TermsOfService.Status.PENDING);
					store.save(termsOfService);
				}
			}
			session.setTermsOfService(termsOfService);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A method from SessionObserver.
	 */
	public final void onSessionChanged(Session session, Boolean gui) {
		// Callbacks from any other session are ignored, so only this client's current session
		// reaches the observer.
		if (session == this.session && observer != null) {
			observer.clientDidAskUserForTermsOfService(this, gui);
		}
	}

	/**
	 * A method from SessionObserver.
	 */
	public final boolean isSessionValid(Session session) {
		// Returns true without asking anyone when the session is not this client's or no observer
		// is set.
		return session == this.session && observer != null ? observer.clientShouldAskUserForTermsOfService(this) : true;
	}

	private void attachToContext(Context context) {
		session.setContext(context);
	}

	/**
	 * Stores the range start as minimum level and its end as maximum level; throws
	 * IllegalStateException without a game.
	 */
	@PublishedFor__1_0_0
	public void setGameLevels(Range levels) {
		if (session.getGame() == null) {
			throw new IllegalStateException("cannot access game levels without a game");
		}
		session.getGame().setMinLevel(Integer.valueOf(levels.getStart()));
		session.getGame().setMaxLevel(Integer.valueOf(levels.getEnd()));
	}

	@PublishedFor__1_0_0
	public void setGameModes(Range modes) {
		if (session.getGame() == null) {
			throw new IllegalStateException("cannot access game modes without a game");
		}
		session.getGame().setMinMode(Integer.valueOf(modes.getStart()));
		session.getGame().setMaxMode(Integer.valueOf(modes.getEnd()));
	}

}
