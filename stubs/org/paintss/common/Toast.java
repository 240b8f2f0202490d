// Stand-in for the org.paintss helper library: shows a short toast from any thread.
package org.paintss.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Toast {
    public static void show(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }
}
