package com.jallarix.edgeboard;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

/**
 * Helpers shared by the providers, the list factories and the configurator.
 */
class Utils
{
	/**
	 * Whether the app is installed as a system app, probed once.
	 */
	static IsSystem sIsSystem = IsSystem.unk;

	static void log(final String message)
	{
		Log.d("edgeboard", message);
	}

	static boolean isSystem(final Context context)
	{
		if (sIsSystem == IsSystem.unk) {
			final boolean sys = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			sIsSystem = sys ? IsSystem.sys : IsSystem.user;
		}

		return sIsSystem == IsSystem.sys;
	}

	/**
	 * Other apps' running tasks can be read below Android 5.0, and after that only by a system app.
	 */
	static boolean canReadTasks(final Context context)
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || isSystem(context);
	}

	static Bitmap drawableToBitmap(final Drawable drawable)
	{
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
