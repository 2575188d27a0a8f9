/*
 * Stand-in for the system's search service under Robolectric (the host). On a phone,
 * SearchManager.getSearchableInfo(activity) reads the activity's android.app.searchable
 * meta-data from the manifest; Robolectric's own shadow returns null, so a SearchView never
 * submits. This one parses the meta-data's XML as the system does.
 */
package host;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

@Implements(SearchManager.class)
public class SystemSearchManager extends ShadowSearchManager {

    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName component) {
        Context app = Phone.app();
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            XmlPullParser xml = info.loadXmlMetaData(app.getPackageManager(), "android.app.searchable");
            if (xml == null) return null;
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, app), ClassParameter.from(XmlPullParser.class, xml),
                    ClassParameter.from(ComponentName.class, component));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
