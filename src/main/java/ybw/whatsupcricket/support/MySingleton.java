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
        if (mInstance == null) {
            mInstance = new MySingleton(context.getApplicationContext());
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
