/*
 * Runs the app under Robolectric at a fixed 480x800 mdpi screen and checks each of its jobs. Most
 * tests open the lock screen through the full setup lifecycle and read the package-private fields
 * of the activity and its lsView. Tests that need album art or sounds put real files in
 * /sdcard/.kuna/jubeatLockScreen, which the view reads. setAside moves the user's copy of that
 * folder out before each test, and putBack empties the test's copy and restores the user's after
 * it. The helpers fake input: key sends a down and an up event, touch sends one motion event, and
 * frame records what a single onDraw call writes.
 */
package com.pelritor.jubeatLockScreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The app's jobs, each started as the phone starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class JubeatLockScreenTest {
	/**
	 * KEPT is the sibling name the user's folder waits under while a test runs.
	 */
	static final File SDCARD = new File("/sdcard"), KUNA = new File(SDCARD, ".kuna"),
			DIR = new File(KUNA, "jubeatLockScreen"), KEPT = new File(KUNA, "jubeatLockScreen.kept");
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for each test, so these flags capture the state before that test
	 * creates anything, and putBack removes only the directories this test made.
	 */
	boolean hadSdcard = SDCARD.exists(), hadKuna = KUNA.exists();

	/** The user's own folder is set aside while a test fills its own. */
	@Before public void setAside() { DIR.renameTo(KEPT); }

	@After public void putBack() {
		// File.delete cannot remove a non-empty directory, so the files go first; only one level
		// is cleared.
		File[] fs = DIR.listFiles();
		if (fs != null) for (File f : fs) f.delete();
		DIR.delete();
		// The rename runs only after DIR is gone, because renaming onto an existing directory
		// fails; if setAside found no folder, KEPT is absent and this does nothing.
		KEPT.renameTo(DIR);
		if (!hadKuna) KUNA.delete();
		if (!hadSdcard) SDCARD.delete();
	}

	/** Puts a file in the folder: a jpg of the given width, or a sound the player knows. */
	String put(String name, int width) throws Exception {
		DIR.mkdirs();
		File f = new File(DIR, name);
		// The jpg is 10 px high and as wide as asked, so a test can tell which file became the art
		// from the bitmap width; any other name gives an empty file.
		if (name.endsWith(".jpg")) ImageIO.write(new BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB), "jpg", f);
		else f.createNewFile();
		// Registers the mp3 with the shadow player as a 1000 ms sound with no prepare delay, so
		// the activity can load and start it.
		if (name.endsWith(".mp3")) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return f.getPath();
	}

	ActivityController<JubeatLockScreenActivity> open() {
		// setup takes the activity through create, start, resume and visible, just as a launch
		// does.
		return Robolectric.buildActivity(JubeatLockScreenActivity.class).setup();
	}

	/** Draws one frame and returns its texts and the album art bitmaps in the order drawn. */
	static List<Object> frame(lsView lv) {
		List<Object> drawn = new ArrayList<Object>();
		// The canvas is backed by a bitmap the size of the view's screen, and only these two
		// overloads are recorded; calls through any other overload are painted, not listed.
		lv.onDraw(new Canvas(Bitmap.createBitmap(lv.scr_wid, lv.scr_hei, Bitmap.Config.ARGB_8888)) {
			@Override public void drawText(String text, float x, float y, Paint p) { drawn.add(text); }
			@Override public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) { drawn.add(b); }
		});
		return drawn;
	}

	static Bitmap art(List<Object> drawn) {
		// findFirst().get() throws when no bitmap was drawn, which fails the test.
		return (Bitmap) drawn.stream().filter(o -> o instanceof Bitmap).findFirst().get();
	}

	/**
	 * Gives a 12-hour time with hour 0 shown as 12 and the hour padded to two places, for example
	 * 9:05 gives " 9:05" and 0:30 gives "12:30".
	 */
	static String time(Calendar c) { return String.format("%2d:%02d", c.get(Calendar.HOUR)==0?12:c.get(Calendar.HOUR), c.get(Calendar.MINUTE)); }

	static boolean key(JubeatLockScreenActivity a, int code) {
		// The non-short-circuit | always sends the up event, and the result is true when either
		// event was handled.
		return a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)) | a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	static void touch(lsView lv, int action, int x, int y) {
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test public void lockScreenIsFullScreenAndDrawsTheCurrentClockAndRisingStars() {
		JubeatLockScreenActivity a = open().get();
		int full = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		assertEquals(full, a.getWindow().getAttributes().flags & full);
		assertTrue(a.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertSame(a.lv, ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));

		// The view's clock as an earlier frame read it: the next frame shows the time now.
		a.lv.c.add(Calendar.MINUTE, -307);
		String before = time(Calendar.getInstance());
		List<Object> drawn = frame(a.lv);
		Calendar now = Calendar.getInstance();
		// The time is read both before and after drawing, so a minute that turns during the frame
		// still passes.
		assertTrue(drawn.toString(), drawn.contains(before) || drawn.contains(time(now)));
		// HOUR_OF_DAY below 12 picks the first marker.
		assertTrue(drawn.contains(now.get(Calendar.HOUR_OF_DAY) < 12 ? "오전" : "오후"));
		// DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes the seven-character string
		// from its first character.
		assertTrue(drawn.contains(String.format("%d월 %d일 (%c)", now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DATE), "일월화수목금토".charAt(now.get(Calendar.DAY_OF_WEEK) - 1))));

		ShadowLooper.idleMainLooper();
		int y = a.lv.stars.get(0).y;
		// Advancing the main looper by exactly one timer period must lift the first star by one
		// pixel.
		ShadowLooper.idleMainLooper(a.lv._timer_tick, TimeUnit.MILLISECONDS);
		assertEquals(y - 1, a.lv.stars.get(0).y);
	}

	@Test public void albumArtIsEachJpgInTheFolderElseTheUsbPictureAndIoMessage() throws Exception {
		lsView lv = open().get().lv;
		List<Object> drawn = frame(lv);
		// The folder was set aside, so no jpg exists, and the view falls back to the usb drawable
		// and this message.
		assertTrue(drawn.contains("USB 테더링 중이거나 IO 에러로 인해서 이미지를 불러들일 수 없습니다"));
		assertTrue(art(drawn).sameAs(BitmapFactory.decodeResource(lv.getResources(), R.drawable.usb)));

		put("first.jpg", 30);
		put("second.jpg", 40);
		// A non-jpg file must not show up among the titles.
		put("notes.txt", 0);
		lv = open().get().lv;
		// Titles are the file names without ".jpg"; a set is compared because their order is not
		// fixed.
		assertEquals(Set.of("first", "second"), new HashSet<String>(lv.albumart_title));
		String title = lv.albumart_title.get(lv.albumart_index);
		assertEquals(new File(DIR, title + ".jpg").getPath(), lv.albumart_path.get(lv.albumart_index));
		drawn = frame(lv);
		assertTrue(drawn.contains("\"" + title + "\"를 해금!"));
		// Widths of 30 and 40 show that the drawn bitmap is the file at albumart_index.
		assertEquals(title.equals("first") ? 30 : 40, art(drawn).getWidth());
	}

	@Test public void slidingTheKnobToTheEndUnlocksAndShortOfItEasesBack() {
		ActivityController<JubeatLockScreenActivity> c = open();
		lsView lv = c.get().lv;
		// The knob row lies 150 px above the bottom of the screen; a touch at y 100 is far from it
		// and starts no drag.
		int y = lv.scr_hei - 150;
		touch(lv, MotionEvent.ACTION_DOWN, 300, 100);
		assertFalse(lv.dragStart);

		touch(lv, MotionEvent.ACTION_DOWN, 50, y);
		touch(lv, MotionEvent.ACTION_MOVE, 200, y);
		assertEquals(200, lv.obj_x);
		// A second of looper time lets the timer run while the finger is still down, and by then
		// a_alpha is 100.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(100, lv.a_alpha);
		touch(lv, MotionEvent.ACTION_UP, 200, y);
		// Released short of the end, the knob eases back to padding_side within a second and the
		// activity stays.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(lv.padding_side, lv.obj_x);
		assertFalse(c.get().isFinishing());

		touch(lv, MotionEvent.ACTION_DOWN, 50, y);
		// Moving to 100 px from the right edge is far enough to finish the activity without a
		// release.
		touch(lv, MotionEvent.ACTION_MOVE, lv.scr_wid - 100, y);
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		// Destroying the finished lock screen starts screenService again.
		assertEquals(screenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test public void soundsPlayWhenShownAndOnUnlockOnlyInNormalRingerMode() throws Exception {
		// A setting file holding '1' is what the activity reads as sound on; the volume-key test
		// shows it read back.
		try (FileOutputStream out = app.openFileOutput("setting", Context.MODE_PRIVATE)) { out.write('1'); }
		put("song.jpg", 20);
		// song.mp3 shares its name with the only jpg, so it is the song for the chosen art, and
		// s_viewOn.mp3 is there as the fallback.
		String song = put("song.mp3", 0), viewOn = put("s_viewOn.mp3", 0);
		put("s_unlocked.mp3", 0);
		ActivityController<JubeatLockScreenActivity> c = open();
		JubeatLockScreenActivity a = c.get();
		assertEquals(DataSource.toDataSource(song), shadowOf(a.s_viewOn).getDataSource());
		assertTrue(a.s_viewOn.isPlaying());
		assertFalse(a.s_unlocked.isPlaying());
		c.pause().stop().destroy();
		// The unlock sound starts only once the lock screen is destroyed.
		assertTrue(a.s_unlocked.isPlaying());

		// Without the art's own mp3, the show sound falls back to s_viewOn.mp3.
		new File(song).delete();
		a = open().get();
		assertEquals(DataSource.toDataSource(viewOn), shadowOf(a.s_viewOn).getDataSource());
		assertTrue(a.s_viewOn.isPlaying());

		// With the ringer silent, neither sound starts, even though the setting file still holds
		// '1'.
		app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		c = open();
		assertFalse(c.get().s_viewOn.isPlaying());
		c.pause().stop().destroy();
		assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(c.get().s_unlocked).getState());
	}

	@Test public void volumeKeysTurnSoundOnAndOffAndTheNextLockScreenReadsItBack() throws Exception {
		// No setting file exists, so sound starts off; s_viewOn.mp3 gives the next lock screen
		// something to play once sound is on.
		put("s_viewOn.mp3", 0);
		JubeatLockScreenActivity a = open().get();
		assertFalse(a.s_play);
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(a.s_play);
		assertEquals("소리를 켭니다.", ShadowToast.getTextOfLatestToast());

		a = open().get();
		assertTrue(a.s_play);
		assertTrue(a.s_viewOn.isPlaying());
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertFalse(a.s_play);
		assertFalse(a.s_viewOn.isPlaying());
		assertEquals("임시적으로 소리를 무음처리합니다.", ShadowToast.getTextOfLatestToast());
		// Turning sound off is also saved, so a fresh lock screen reads it as off.
		assertFalse(open().get().s_play);
	}

	@Test public void backAndFocusAreSwallowedPowerUnlocksMenuPicksTheArtAnew() {
		JubeatLockScreenActivity a = open().get();
		// Both the down and the up event of back report false.
		assertFalse(key(a, KeyEvent.KEYCODE_BACK));
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS)));
		Bitmap art = a.lv.albumart_bitmap;
		key(a, KeyEvent.KEYCODE_MENU);
		// assertNotSame compares identity, so a newly decoded bitmap passes even when it shows the
		// same picture, as with the usb fallback in this empty folder.
		assertNotSame(art, a.lv.albumart_bitmap);
		assertFalse(a.isFinishing());
		key(a, KeyEvent.KEYCODE_POWER);
		assertTrue(a.isFinishing());
	}

	@Test public void setBrightSetsTheWindowBrightness() {
		JubeatLockScreenActivity a = open().get();
		a.setBright(0.3f);
		assertEquals(0.3f, a.getWindow().getAttributes().screenBrightness, 0f);
	}

	@Test public void turningToLandscapeKeepsTheActivityAndLogsIt() {
		ActivityController<JubeatLockScreenActivity> c = open();
		JubeatLockScreenActivity a = c.get();
		// The +land qualifier turns the device to landscape; getting the same instance back after
		// configurationChange means the activity handled the change itself rather than being
		// recreated.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		assertSame(a, c.get());
		assertTrue(ShadowLog.getLogsForTag("orientation").stream().anyMatch(l -> l.msg.equals("screen Horizontal")));
	}

	@Test public void bootStartsScreenServiceAndOtherBroadcastsDoNot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// The boot broadcast reaches screenServiceBoot from the manifest, which starts
		// screenService and logs nothing under "boot".
		assertEquals(screenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(ShadowLog.getLogsForTag("boot").isEmpty());
		// An explicit intent with any other action reaches the same receiver but starts no service
		// and is logged instead.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON).setClass(app, screenServiceBoot.class));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(ShadowLog.getLogsForTag("boot").get(0).msg.startsWith("Received unexpected intent"));
	}

	@Test public void screenOffBringsUpTheLockScreenWhileTheServiceRuns() {
		// Only create runs, so the receiver is registered in onCreate.
		ServiceController<screenService> s = Robolectric.buildService(screenService.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(JubeatLockScreenActivity.class.getName(), i.getComponent().getClassName());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		s.destroy();
		// After destroy, the receiver is unregistered, so a second screen off starts nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
