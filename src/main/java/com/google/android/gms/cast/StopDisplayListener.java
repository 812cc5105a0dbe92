package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Logs the outcome of a stop request; only a failed stop notifies the registered callbacks of a
 * session error.
 */
final class StopDisplayListener implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService service;

    StopDisplayListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            this.service.zzeb("remote display stopped");
        } else {
            this.service.zzeb("Unable to stop the remote display, result unsuccessful");
            // The callbacks reference may be empty, so the error is sent only when one is present.
            if (this.service.zzeuw.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) this.service.zzeuw.get()).onRemoteDisplaySessionError(new Status(2202));
            }
        }
        // Reached after either outcome.
        CastRemoteDisplayLocalService.access$2700(this.service, null);
    }
}
