/*
 * Keeps a single Volley RequestQueue for the whole process behind a lazily created, synchronized
 * singleton, and hands requests to it.
 */
package sellalin.in.amsrecreate;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley RequestQueue.
 */
public class Constant {
    private static Constant instance;
    private final RequestQueue requestQueue;

    private Constant(Context context) {
        // The application context keeps the long-lived queue from holding on to whichever Activity
        // first asked for it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized Constant getInstance(Context context) {
        if (instance == null) {
            instance = new Constant(context);
        }
        return instance;
    }

    public <T> void addtoRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
