// Stand-in for the parallax-back library's ParallaxHelper (not served here): one layout per activity.
package com.github.anzewei.parallaxbacklayout;

import android.app.Activity;

import com.github.anzewei.parallaxbacklayout.widget.ParallaxBackLayout;

import java.util.Map;
import java.util.WeakHashMap;

public class ParallaxHelper {

    private static final ParallaxHelper INSTANCE = new ParallaxHelper();
    private final Map<Activity, ParallaxBackLayout> layouts = new WeakHashMap<>();

    public static ParallaxHelper getInstance() {
        return INSTANCE;
    }

    public ParallaxBackLayout getParallaxBackLayout(Activity activity, boolean create) {
        if (create && !layouts.containsKey(activity)) {
            layouts.put(activity, new ParallaxBackLayout(activity));
        }
        return layouts.get(activity);
    }
}
