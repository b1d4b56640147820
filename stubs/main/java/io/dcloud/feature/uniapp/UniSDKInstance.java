package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the uni-app runtime's instance of a page: its context is the page's activity, and
 * global events go to the page's JS listeners.
 */
public class UniSDKInstance {
    /** The page's JS side, which receives every global event. */
    public interface GlobalEventListener {
        void onGlobalEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private final GlobalEventListener page;

    public UniSDKInstance(Context context, GlobalEventListener page) {
        this.context = context;
        this.page = page;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        page.onGlobalEvent(eventName, params);
    }
}
