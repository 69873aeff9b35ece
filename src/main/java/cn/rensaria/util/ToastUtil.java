/*
 * Posts the toast to the main looper, so a worker thread may call show; the toast appears once the
 * main thread runs the posted Runnable.
 */
package cn.rensaria.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast from any thread.
 */
public class ToastUtil {

	public static void show(final Context context, final String info) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, info, Toast.LENGTH_LONG).show();
			}
		});
	}
}
