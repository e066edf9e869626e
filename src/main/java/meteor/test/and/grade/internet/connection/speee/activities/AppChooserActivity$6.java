package meteor.test.and.grade.internet.connection.speee.activities;

import java.util.ArrayList;
import java.util.Iterator;

import meteor.test.and.grade.internet.connection.speee.model.AppInfo;

final class AppChooserActivity$6 implements Runnable {

    final AppChooserActivity activity;

    AppChooserActivity$6(AppChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // A snapshot copy is iterated, so changes to activity.apps during the loop cannot throw
        // ConcurrentModificationException.
        Iterator iterator = (new ArrayList(activity.apps)).iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            AppInfo appInfo = (AppInfo) iterator.next();
            // Only apps not already in displayedApps are passed on; an empty list does nothing.
            if (!activity.displayedApps.contains(appInfo)) {
                AppChooserActivity.access$6300(activity, appInfo);
            }
        } while (true);
    }
}
