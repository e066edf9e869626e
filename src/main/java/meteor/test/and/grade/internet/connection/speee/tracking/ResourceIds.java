/*
 * Looks up Android resource ids by name and remembers every answer in a static map for later
 * calls. The resource type comes from the lowercased simple name of the given class; for
 * R.drawable that is "drawable".
 */
package meteor.test.and.grade.internet.connection.speee.tracking;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

public final class ResourceIds {

    private static Map<String, Integer> cache = new HashMap<>();

    public static int getResourceId(String variableName, Class<?> clazz, Context ctx) {
        String className = clazz.getSimpleName().toLowerCase();
        Integer resourceId = null;
        // The cache key is the name joined to the class's simple name, unlowercased; for example,
        // "icon" with R.drawable gives "icondrawable".
        if (cache.containsKey(variableName + clazz.getSimpleName())) {
            resourceId = cache.get(variableName + clazz.getSimpleName());
        }
        if (resourceId != null) {
            return resourceId;
        }
        resourceId = lookupResourceId(variableName, className, ctx);
        // Every result is cached, including 0 from getIdentifier for a missing name and -1 after
        // an exception. Later calls for the same key return that value without looking it up
        // again.
        cache.put(variableName + clazz.getSimpleName(), resourceId);
        return resourceId;
    }

    private static int lookupResourceId(String variableName, String className, Context ctx) {
        try {
            Resources res = ctx.getResources();
            return res.getIdentifier(variableName, className, ctx.getPackageName());
        } catch (Exception ex) {
            ErrorLogger.logError("getResourceId", ex);
        }
        return -1;
    }
}
