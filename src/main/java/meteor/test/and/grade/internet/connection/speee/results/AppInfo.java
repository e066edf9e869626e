/*
 * Wraps one configured app with whether AppChoiceCache holds its name and, if so, its order there;
 * otherwise ranking keeps NO_RANKING. Both values are read once at construction, so later cache
 * changes need a new AppInfo.
 */
package meteor.test.and.grade.internet.connection.speee.results;

import meteor.test.and.grade.internet.connection.speee.results.apps.AppExperience;
import meteor.test.and.grade.internet.connection.speee.results.apps.AppRepository;
import meteor.test.and.grade.internet.connection.speee.storage.AppChoiceCache;

public final class AppInfo {
    public AppExperience app;
    public boolean installed;
    public int ranking = AppRepository.NO_RANKING;

    public AppInfo(AppExperience appFromConfig) {
        app = appFromConfig;

        AppChoiceCache appCache = AppChoiceCache.getInstance();
        installed = appCache.contains(app.name);
        if (installed) {
            appCache = AppChoiceCache.getInstance();
            ranking = appCache.getOrderOf(app.name);
        }
    }
}
