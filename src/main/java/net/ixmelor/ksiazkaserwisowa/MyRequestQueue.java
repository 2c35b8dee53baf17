/*
 * Holds one lazily made instance per process, and inside it one lazily made Volley queue. The
 * queue is made on the first getRequestQueue() call and every later call returns it, so listeners
 * added to it see every request sent through it.
 */
package net.ixmelor.ksiazkaserwisowa;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue shared by the whole app, bound to the application context.
 */
public class MyRequestQueue {
    private static MyRequestQueue instance;
    private RequestQueue requestQueue;
    private Context context;

    private MyRequestQueue(Context context) {
        // The application context lives as long as the process, so the shared queue keeps no
        // Activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized MyRequestQueue getInstance(Context context) {
        if (instance == null) {
            instance = new MyRequestQueue(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }
}
