package com.scoreloop.client.android.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.scoreloop.client.android.core.model.Continuation;

import java.util.HashMap;
import java.util.Map;

/**
 * An activity that stands in when the library needs one and the game gave none, or when the
 * library needs the result of an activity it starts. What the new activity is to do waits in a
 * static map under an id that the starting intent carries.
 */
public class ProxyActivity extends Activity {

	/**
	 * Hears the result of an activity started through {@link ProxyActivity#startActivityForResult}
	 * and that the proxy activity closed.
	 */
	public interface Delegate {
		void onActivityResult(int resultCode, Intent data);

		void onProxyClosed();
	}

	/**
	 * What one proxy activity is to do once created.
	 */
	private static final class Pending {
		final Continuation<Activity> continuation;
		final Delegate delegate;
		final Intent intent;

		Pending(Continuation<Activity> continuation, Intent intent, Delegate delegate) {
			this.continuation = continuation;
			this.intent = intent;
			this.delegate = delegate;
		}
	}

	private static final String EXTRA_PENDING_ID = "com.scoreloop.client.android.core.ui.ProxyActivity.PENDING_ID";
	private static final int REQUEST_CODE = 1;

	/**
	 * Ids count up from 0 and are only read or changed while holding the pendings lock.
	 */
	private static int nextPendingId = 0;
	/**
	 * An entry leaves the map when its proxy activity is created.
	 */
	private static final Map<Integer, Pending> pendings = new HashMap<Integer, Pending>();

	/**
	 * Starts a proxy activity; once created, it hands itself to the continuation. The delegate
	 * hears onProxyClosed when it closes.
	 */
	public static void launch(Continuation<Activity> continuation, Context context, Delegate delegate) {
		start(context, new Pending(continuation, null, delegate));
	}

	/**
	 * Starts a proxy activity that starts the intent for result and hands the result to the
	 * delegate, then closes.
	 */
	public static void startActivityForResult(Intent intent, Activity activity, Delegate delegate) {
		start(activity, new Pending(null, intent, delegate));
	}

	private static void start(Context context, Pending pending) {
		final int id;
		synchronized (pendings) {
			id = nextPendingId++;
			// The entry is stored before the activity starts, so onCreate always finds it for a
			// fresh launch.
			pendings.put(id, pending);
		}
		final Intent intent = new Intent(context, ProxyActivity.class);
		intent.putExtra(EXTRA_PENDING_ID, id);
		// The context may be the application, which can only start an activity in a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private static Pending takePending(int id) {
		synchronized (pendings) {
			return pendings.remove(id);
		}
	}

	private Delegate delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 stands for a missing extra; ids start at 0, so it never matches an entry.
		final Pending pending = takePending(getIntent().getIntExtra(EXTRA_PENDING_ID, -1));
		if (pending == null) {
			// Nothing waits for this activity, for instance when it was recreated.
			finish();
			return;
		}
		delegate = pending.delegate;
		if (pending.continuation != null) {
			// The continuation gets this activity during onCreate.
			pending.continuation.withValue(this, null);
		}
		if (pending.intent != null) {
			startActivityForResult(pending.intent, REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes pass through without closing the proxy.
		if (requestCode == REQUEST_CODE) {
			// The delegate is null once notifyClosed has run.
			if (delegate != null) {
				delegate.onActivityResult(resultCode, data);
			}
			finish();
		}
	}

	/**
	 * The delegate hears onProxyClosed from the main thread's queue, after the caller of finish
	 * has returned.
	 */
	@Override
	public void finish() {
		super.finish();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				notifyClosed();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The activity can be destroyed without finish having been called; notifyClosed covers
		// both paths and tells the delegate at most once.
		notifyClosed();
		super.onDestroy();
	}

	/**
	 * Tells the delegate once, whether the activity closed through finish or was destroyed.
	 */
	private void notifyClosed() {
		if (delegate != null) {
			// The field is cleared before the call, so a finish or onDestroy reached from
			// onProxyClosed does not notify again.
			final Delegate closedDelegate = delegate;
			delegate = null;
			closedDelegate.onProxyClosed();
		}
	}
}
