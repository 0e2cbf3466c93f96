/*
 * Runs the app end to end under Robolectric: each test launches Dalnezo, which loads lists and
 * pictures over HTTP from a local ListServer, then checks the grid, BigView, menus, dialogs,
 * toasts and saved choice. Pictures are blank PNGs whose width identifies them, so shown() turns a
 * displayed cell into a number. Any action that may start a load is followed by settle() before
 * asserting.
 */
package com.dalnezo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnezo.db.DatabaseHelper;
import com.dalnezo.stubs.ListServer;
import com.sun.net.httpserver.HttpServer;

/** Each job of the app, run from the launcher activity against the picture-list stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DalnezoTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;
	ActivityController<Dalnezo> controller;
	Dalnezo app;
	/**
	 * Widths of microblog 0's first six pictures, p0 to p5.
	 */
	static final int[] PAGE_ONE = { 10, 11, 12, 13, 14, 15 };
	static List<String> secure = new ArrayList<String>();

	// The app asks for its version over https; the tests hand such a request to the stand-in as http.
	@BeforeClass
	public static void routeHttps() {
		// Returning null for other protocols keeps the JDK's default handlers. An https URL is
		// recorded in secure and reopened as http with the same host, path and query, so the proxy
		// settings from serve() send it to the ListServer.
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
			protected URLConnection openConnection(URL url) throws java.io.IOException {
				secure.add(url.toString());
				return new URL("http", url.getHost(), url.getFile()).openConnection();
			}
		});
	}

	// Microblog 0 has eight pictures (two pages), microblog 3 one; picture i is 10 + i pixels wide.
	@Before
	public void setUp() throws Exception {
		// Names p0 to p7 sort in that order, so page one holds widths 10 to 15 and page two holds
		// 16 and 17.
		for (int i = 0; i < 8; i++) {
			picture("0/p" + i + ".png", 10 + i);
		}
		picture("3/p.png", 99);
		serve("1.6");
		// These statics belong to no activity, so they are reset here; -1 makes BaseActivity read
		// the choice from the database again.
		Content.weibo = -1;
		BaseActivity.curPage = 1;
		Dalnezo.cur = 1;
		Dalnezo.ver = 0;
	}

	@After
	public void tearDown() throws Exception {
		// Lets any load still running finish before its server goes away.
		settle();
		server.stop(0);
	}

	void picture(String name, int width) throws Exception {
		File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, 5, BufferedImage.TYPE_INT_RGB), "png", file);
	}

	void serve(String version) throws Exception {
		// Port 0 lets the system pick a free port. With the proxy properties, every http URL the
		// app opens reaches this server whatever host it names.
		server = ListServer.start(0, folder.getRoot(), version);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	/** Waits for the app's load threads and runs what they hand to the main thread. */
	static void settle() throws Exception {
		boolean busy = true;
		// Live threads with the default Thread- name are the app's unnamed load threads; each is
		// joined with a ten-second limit, then the main looper runs the messages they posted.
		// Those messages can start new loads, so passes repeat until one finds no such thread.
		while (busy) {
			busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().startsWith("Thread-")) {
					t.join(10000);
					busy = true;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts the app as the launcher does and waits for its first page. */
	void launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dalnezo");
		// Building from the launcher intent needs the manifest to make Dalnezo the launcher;
		// setup() takes the activity through to resumed.
		controller = Robolectric.buildActivity(Dalnezo.class, launch).setup();
		app = controller.get();
		settle();
	}

	int shown(View view) {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	int[] grid() {
		return new int[] { shown(app.im1), shown(app.im2), shown(app.im3), shown(app.im4),
				shown(app.im5), shown(app.im6) };
	}

	static void touch(View view, float fromX, float toX) throws Exception {
		long t = SystemClock.uptimeMillis();
		// Down, one move halfway and up within 20 ms at a fixed height: fromX greater than toX is
		// a leftward fling, and equal values make a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
		settle();
	}

	void menu(String title) throws Exception {
		Menu menu = shadowOf(app).getOptionsMenu();
		// A title that matches no item does nothing, so a wrong title shows up only as a failed
		// assertion.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(title)) {
				app.onOptionsItemSelected(menu.getItem(i));
			}
		}
		settle();
	}

	static void click(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		settle();
	}

	Intent started() {
		// Takes the next started intent off Robolectric's queue, or null when none is left, so
		// each call sees a new start.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void startLoadsFirstPageOfChosenMicroblog() throws Exception {
		launch();
		assertEquals(Dalnezo.class.getName(), app.getIntent().getComponent().getClassName());
		assertTrue(ShadowDialog.getShownDialogs().contains(app.pd));
		assertEquals("新浪微博", app.getTitle());
		assertFalse(app.pd.isShowing());
		assertArrayEquals(PAGE_ONE, grid());
		// The version reply 1.6 offers no update: the progress dialog stays the last one shown.
		assertSame(app.pd, ShadowDialog.getLatestDialog());
	}

	@Test
	public void flingLeftLoadsNextPageAndStepsBackPastTheEnd() throws Exception {
		launch();
		touch(app.im1, 300, 0);
		assertEquals(2, BaseActivity.curPage);
		// Page two has only p6 and p7; the other four cells hold no bitmap.
		assertArrayEquals(new int[] { 16, 17, 0, 0, 0, 0 }, grid());
		// Page three's list is empty, so the load fails, curPage steps back to 2 and the pictures
		// stay.
		touch(app.im1, 300, 0);
		assertEquals(2, BaseActivity.curPage);
		assertEquals("请检查您的网络连接。", ShadowToast.getTextOfLatestToast());
		assertEquals(16, shown(app.im1));
	}

	@Test
	public void flingRightLoadsPreviousPageButNotBeforeTheFirst() throws Exception {
		launch();
		touch(app.im1, 0, 300);
		assertEquals("已经是第一页了。", ShadowToast.getTextOfLatestToast());
		touch(app.im1, 300, 0);
		touch(app.im2, 0, 300);
		assertEquals(1, BaseActivity.curPage);
		assertArrayEquals(PAGE_ONE, grid());
	}

	@Test
	public void choosingMicroblogLoadsItAndIsRememberedOnNextLaunch() throws Exception {
		launch();
		menu("选择微博");
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(Content.weibos, dialog.getItems());
		dialog.clickOnItem(3);
		settle();
		assertEquals(3, Content.weibo);
		assertEquals("做啥", app.getTitle());
		assertEquals(99, shown(app.im1));
		Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery("select which from weibo", null);
		assertTrue(c.moveToFirst());
		assertEquals(3, c.getInt(0));
		// Clearing the static makes the next launch read the saved row instead of reusing the
		// value.
		Content.weibo = -1;
		launch();
		assertEquals("做啥", app.getTitle());
	}

	@Test
	public void firstPageMenuReloadsPageOne() throws Exception {
		launch();
		touch(app.im1, 300, 0);
		menu("首页");
		assertEquals(1, BaseActivity.curPage);
		assertArrayEquals(PAGE_ONE, grid());
	}

	@Test
	public void helpMenuOpensHelpText() throws Exception {
		launch();
		menu("帮助");
		Intent intent = started();
		assertEquals(Help.class.getName(), intent.getComponent().getClassName());
		Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
		TextView text = (TextView) help.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
		assertEquals(help.getString(R.string.help), text.getText().toString());
	}

	@Test
	public void tapOpensPictureOnlyWhereThePageHasOne() throws Exception {
		launch();
		touch(app.im2, 50, 50);
		Intent intent = started();
		assertEquals(BigView.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("at", -1));
		touch(app.im1, 300, 0);
		// Page two has two pictures, so the third cell is empty and a tap there starts nothing.
		touch(app.im3, 50, 50);
		assertNull(started());
	}

	BigView bigView(int at) {
		return Robolectric.buildActivity(BigView.class, new Intent(app, BigView.class).putExtra("at", at))
				.setup().get();
	}

	@Test
	public void bigViewFlingsPastPageEndsAndGridFollows() throws Exception {
		launch();
		BigView big = bigView(5);
		assertEquals(15, shown(big.im));
		// The grid stays paused while BigView loads page two; after resume and settle, its first
		// cell shows 16 as well.
		controller.pause();
		// show(6) is past the end, so page two loads and message 1 shows its index 0, width 16.
		touch(big.im, 300, 0);
		assertEquals(2, BaseActivity.curPage);
		assertEquals(16, shown(big.im));
		controller.resume();
		settle();
		assertEquals(16, shown(app.im1));
		// show(-1) goes back to page one, and message -1 shows its last index 5, width 15.
		touch(big.im, 0, 300);
		assertEquals(1, BaseActivity.curPage);
		assertEquals(15, shown(big.im));
		touch(bigView(0).im, 0, 300);
		assertEquals("已经是第一页了。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backKeyAsksBeforeExiting() throws Exception {
		launch();
		// Moving to page two first lets the test see curPage reset to 1 on exit.
		touch(app.im1, 300, 0);
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗?", shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(app.isFinishing());
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(app.isFinishing());
		assertEquals(1, BaseActivity.curPage);
	}

	@Test
	public void newVersionOffersDownload() throws Exception {
		server.stop(0);
		serve("1.7");
		launch();
		assertTrue(secure.contains("https://version.example/v"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有新版本微图，更新吗?", shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://download.example/app.apk", intent.getDataString());
	}

	@Test
	public void noNetworkKeepsPicturesAndSaysSo() throws Exception {
		launch();
		server.stop(0);
		menu("首页");
		assertFalse(app.pd.isShowing());
		assertEquals("请检查您的网络连接。", ShadowToast.getTextOfLatestToast());
		// Page one's pictures stay because Content.results changes only on a complete load.
		assertEquals(10, shown(app.im1));
	}
}
