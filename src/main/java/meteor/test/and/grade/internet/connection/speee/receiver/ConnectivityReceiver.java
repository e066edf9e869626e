/*
 * Reports each received broadcast to the Context that created the receiver, passing whether the
 * device is connected or connecting.
 */
package meteor.test.and.grade.internet.connection.speee.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import meteor.test.and.grade.internet.connection.speee.callback.ToggleListener;
import meteor.test.and.grade.internet.connection.speee.tracking.AppUtils;

public final class ConnectivityReceiver extends BroadcastReceiver {

    private ToggleListener callback;

    public ConnectivityReceiver(Context context) {
        // The context must implement ToggleListener, or this cast throws ClassCastException when
        // the receiver is built.
        this.callback = (ToggleListener) context;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A broadcast with a null context is ignored without calling the listener.
        if (context != null && callback != null) {
            callback.onToggle(AppUtils.isConnectedOrConnecting(context));
        }
    }
}
