/*
 * Chains the app's own hand-offs: each step pops the intent that the previous step recorded on the
 * shadow application and builds the next component from it, so the service and the activity come
 * from intents the app itself sent. Nothing is asserted; the run ends by printing where the
 * picture went and which album art titles the view found.
 */
package com.pelritor.jubeatLockScreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays the phone's part. It boots the app, lets the service it asks for see a screen
 * off, opens the lock screen that the service asks for and saves it as target/lockscreen.png.
 * Run with: mvn -B -q test -Dtest=PhoneStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PhoneStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		Robolectric.buildService(screenService.class, shadowOf(app).getNextStartedService()).create();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		JubeatLockScreenActivity a = Robolectric.buildActivity(JubeatLockScreenActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// One second of main-looper time lets the view's timer run its animation before the
		// picture is taken.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		// Drawing the decor view instead of lv captures the whole window at the size setup laid it
		// out.
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File png = new File("target/lockscreen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
		System.out.println("album art titles: " + a.lv.albumart_title);
	}
}
