package ybw.whatsupcricket.support;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's single Volley request queue. Only the application context is kept, so no
 * activity is leaked through the static instance.
 */
public class MySingleton {

    private static MySingleton mInstance;
    private final Context mAppContext;
    private RequestQueue mRequestQueue;

    private MySingleton(Context appContext) {
        mAppContext = appContext;
    }

    public static synchronized MySingleton getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new application (as in each Robolectric test) gets a new holder; the old queue stops.
        if (mInstance == null || mInstance.mAppContext != appContext) {
            if (mInstance != null && mInstance.mRequestQueue != null) {
                mInstance.mRequestQueue.stop();
            }
            mInstance = new MySingleton(appContext);
        }
        return mInstance;
    }

    /**
     * Created on first use, so getting the instance alone starts no network threads.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mAppContext);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
