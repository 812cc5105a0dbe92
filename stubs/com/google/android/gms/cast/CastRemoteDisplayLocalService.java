/*
 * Stand-in for the cast remote display service: casting is not rebuilt here. It holds only what
 * StopDisplayListener uses, and nothing starts it.
 */
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

public abstract class CastRemoteDisplayLocalService extends Service {

	public interface Callbacks {
		void onRemoteDisplaySessionError(Status status);
	}

	WeakReference<Callbacks> callbacks = new WeakReference<Callbacks>(null);

	// logs a message of the service
	void log(String message) {
		Log.d("CastRemoteDisplayLocalService", message);
	}

	// forgets the service's pending stop
	static void setPendingStop(CastRemoteDisplayLocalService service, Object pending) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
