/*
 * Base IntentService that broadcasts an integer progress status. It sends RUNNING each time a
 * start is queued and, on destruction, sends COMPLETE unless a subclass recorded another status
 * through setStatus.
 */
package com.elrinor.services;

import android.app.IntentService;
import android.content.Intent;

public abstract class UpdateService extends IntentService {
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_COMPLETE = 2;
    public static final int STATUS_ERROR = 3;
    /**
     * Starts at 0, a value that no STATUS constant uses.
     */
    private int mStatus;

    public UpdateService(String name) {
        super(name);
        mStatus = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mStatus = STATUS_RUNNING;
        onStatusUpdate();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only RUNNING is turned into COMPLETE, so an ERROR set during the work is kept and is
        // what the final broadcast reports.
        if (mStatus == STATUS_RUNNING) {
            mStatus = STATUS_COMPLETE;
        }
        onStatusUpdate();
    }

    protected void setStatus(int status) {
        mStatus = status;
    }

    private void onStatusUpdate() {
        sendBroadcast(
                new Intent("com.elrinor.ivn.intent.action.PROGRESS_UPDATE")
                        .putExtra("com.elrinor.ivn.intent.EXTRA_PROGRESS_STATUS", mStatus));
    }
}
