/*
 * Acts as a LocalBroadcastManager receiver that stores every matching intent in arrival order.
 * Each query first idles the main looper, so queued local broadcasts are delivered before the list
 * is read. Call reset before listen in each test, so the receiver registers on the same fresh
 * manager that the code under test obtains.
 */
package com.taldato.songs.ikhits;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions. */
final class Broadcasts extends BroadcastReceiver {
	private final List<Intent> intents = new ArrayList<>();

	/** Drops the LocalBroadcastManager of an earlier test, which outlives it as a static */
	static void reset() throws ReflectiveOperationException {
		// mInstance holds the manager's private singleton, and nulling it makes the next
		// getInstance build a new manager.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static Broadcasts listen(Context context, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Intents that carry the default category can still match; intents with no category match
		// either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Broadcasts broadcasts = new Broadcasts();
		LocalBroadcastManager.getInstance(context).registerReceiver(broadcasts, filter);
		return broadcasts;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		intents.add(intent);
	}

	/** The action names, from the last '.' on, of what was received, after delivering the queue */
	List<String> actions() {
		// Delivers any broadcasts still queued, so the list below is complete.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent intent : intents) {
			// Only the text after the last dot is kept; for example, an action ending in
			// broadcast.SAVED is recorded as SAVED.
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	Intent last() {
		// Called only for its looper idle; with nothing received, the get below throws
		// IndexOutOfBoundsException.
		actions();
		return intents.get(intents.size() - 1);
	}

	/** The values of an extra, in the order received */
	List<String> extras(String name) {
		actions();
		List<String> values = new ArrayList<>();
		for (Intent intent : intents) {
			// An intent lacking the extra contributes null, so positions stay aligned with
			// actions().
			values.add(intent.getStringExtra(name));
		}
		return values;
	}
}
