package com.tornedex.lucidpod.host;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Constructor;

/**
 * STAND-IN for the system's search service, which on a device reads an activity's searchable
 * configuration (the android.app.searchable meta-data) for SearchView. Robolectric answers null;
 * this shadow reads the activity's res/xml configuration the way the system does.
 */
@Implements(SearchManager.class)
public class SearchManagerHost extends ShadowSearchManager
{
    @Implementation
    @Override
    protected SearchableInfo getSearchableInfo(ComponentName component)
    {
        try {
            Context context = RuntimeEnvironment.getApplication();
            ActivityInfo info = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            if (info.metaData == null)
                return null;
            int resId = info.metaData.getInt("android.app.searchable");
            XmlResourceParser xml = context.getResources().getXml(resId);
            while (xml.next() != XmlPullParser.START_TAG) { }
            AttributeSet attrs = Xml.asAttributeSet(xml);
            Constructor<SearchableInfo> constructor = SearchableInfo.class.getDeclaredConstructor(Context.class, AttributeSet.class, ComponentName.class);
            constructor.setAccessible(true);
            return constructor.newInstance(context, attrs, component);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
