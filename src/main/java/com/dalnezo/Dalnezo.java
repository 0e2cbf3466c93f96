/*
 * An activity that shows up to six thumbnails from Content.results for the current page and lets
 * the user change page, service and view. Loads run on background threads that call loadData and
 * then post to loadHandler, which refreshes the title and images on the UI thread. Page state is
 * shared with the base class through curPage, and the static cur records which page this screen
 * last showed. A fling changes curPage, and a tap opens BigView with the tapped slot's index.
 * After the first successful load, a one-time version check may offer an update.
 */
package com.dalnezo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalnezo.db.DatabaseHelper;

public class Dalnezo extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener, GestureDetector.OnGestureListener {
	/**
	 * Menu item ids are distinct offsets from Menu.FIRST, and onOptionsItemSelected matches on
	 * them.
	 */
	public static final int menghu = Menu.FIRST;
	public static final int first = Menu.FIRST + 1;
	public static final int help = Menu.FIRST + 2;
	ImageView im1, im2, im3, im4, im5, im6;
	ProgressDialog pd;

	/**
	 * Static, so it survives across instances; onResume compares it with curPage to detect that
	 * another screen changed the page.
	 */
	static int cur = 1;
	/**
	 * Set in onTouch before the event reaches the gesture detector, so onSingleTapUp knows which
	 * image was tapped.
	 */
	int viewid;// 当前触摸的view
	/**
	 * Stays 0 until the version-check thread starts; being static, the check runs at most once per
	 * process.
	 */
	static int ver = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Index 0 to 6 picks the title; any other value leaves the layout's default title.
		switch (Content.weibo) {
		case 0: {
			setTitle(R.string.act1_title_sina);
			break;
		}
		case 1: {
			setTitle(R.string.act1_title_sohu);
			break;
		}
		case 2: {
			setTitle(R.string.act1_title_digu);
			break;
		}
		case 3: {
			setTitle(R.string.act1_title_zuosa);
			break;
		}
		case 4: {
			setTitle(R.string.act1_title_renjian);
			break;
		}
		case 5: {
			setTitle(R.string.act1_title_tongxue);
			break;
		}
		case 6: {
			setTitle(R.string.act1_title_follow5);
			break;
		}
		}

		im1 = findViewById(R.id.ImageView01);
		im2 = findViewById(R.id.ImageView02);
		im3 = findViewById(R.id.ImageView03);
		im4 = findViewById(R.id.ImageView04);
		im5 = findViewById(R.id.ImageView05);
		im6 = findViewById(R.id.ImageView06);
		// Marking each view long-clickable makes it consume the down event, so the move and up
		// events that follow still reach onTouch and the gesture detector can see flings and taps.
		im1.setOnTouchListener(this);
		im1.setLongClickable(true);
		im2.setOnTouchListener(this);
		im2.setLongClickable(true);
		im3.setOnTouchListener(this);
		im3.setLongClickable(true);
		im4.setOnTouchListener(this);
		im4.setLongClickable(true);
		im5.setOnTouchListener(this);
		im5.setLongClickable(true);
		im6.setOnTouchListener(this);
		im6.setLongClickable(true);

		pd = new ProgressDialog(this);
		pd.setMessage("正在载入...");
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog can be cancelled while the load thread keeps running; loadHandler dismisses
		// it either way.
		pd.setCancelable(true);
		pd.show();

		// The network load runs off the UI thread; loadHandler was created on the main thread, so
		// its message is handled there.
		new Thread() {
			public void run() {
				loadData(true);
				loadHandler.sendEmptyMessage(0);
			}

		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads only when the page moved elsewhere, for example when cur is 1 and curPage is now
		// 3.
		if (cur != curPage) {
			pd.setMessage("正在载入...");
			pd.show();
			new Thread() {
				public void run() {
					loadData(true);
					cur = curPage;
					loadHandler.sendEmptyMessage(0);
				}

			}.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, menghu, 0, "选择微博").setIcon(
				getResources().getDrawable(R.drawable.menghu));
		menu.add(0, first, 1, "首页").setIcon(
				getResources().getDrawable(R.drawable.home));
		menu.add(0, help, 2, "帮助").setIcon(
				getResources().getDrawable(R.drawable.help));
		return true;
	}

	/**
	 * 将最后选择的微博保存到数据库中
	 */
	private void saveWeiboToDB(int which) {
		try {
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Updates every row of the weibo table with the picked index, for example "update
			// weibo set which=2"; any failure is ignored, and the choice still holds in memory
			// through Content.weibo.
			String sql = "update weibo set which=" + which;
			db.execSQL(sql);
			db.close();
			dbHelper.close();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case menghu: {
			new AlertDialog.Builder(Dalnezo.this).setIcon(R.drawable.logo)
					.setTitle("选择微博").setItems(Content.weibos,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Content.weibo = which;
									saveWeiboToDB(which);// 保存所选微博类型
									// Both counters go back to 1, so the new service starts on its
									// first page and onResume sees no change to reload.
									curPage = 1;
									cur = 1;
									pd.setMessage("正在载入...");
									pd.show();
									new Thread() {
										public void run() {
											loadData(true);
											loadHandler.sendEmptyMessage(0);
										}

									}.start();
								}
							}).show();

			break;
		}
		case first: {
			curPage = 1;
			cur = 1;
			pd.setMessage("正在载入...");
			pd.show();
			new Thread() {
				public void run() {
					loadData(true);
					loadHandler.sendEmptyMessage(0);
				}

			}.start();
			break;
		}
		case help:
			Intent intent = new Intent(this, Help.class);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadImage() {
		try {
			// The views are emptied first; with fewer than six results the first missing index
			// throws, and the remaining views stay empty.
			for (ImageView im : new ImageView[] { im1, im2, im3, im4, im5, im6 }) {
				im.setImageBitmap(null);
			}
			im1.setImageBitmap(Content.results.get(0).getBitmap());
			im2.setImageBitmap(Content.results.get(1).getBitmap());
			im3.setImageBitmap(Content.results.get(2).getBitmap());
			im4.setImageBitmap(Content.results.get(3).getBitmap());
			im5.setImageBitmap(Content.results.get(4).getBitmap());
			im6.setImageBitmap(Content.results.get(5).getBitmap());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The title is set again here because the menu may have changed Content.weibo since
			// onCreate.
			if (success) {
				switch (Content.weibo) {
				case 0: {
					setTitle(R.string.act1_title_sina);
					break;
				}
				case 1: {
					setTitle(R.string.act1_title_sohu);
					break;
				}
				case 2: {
					setTitle(R.string.act1_title_digu);
					break;
				}
				case 3: {
					setTitle(R.string.act1_title_zuosa);
					break;
				}
				case 4: {
					setTitle(R.string.act1_title_renjian);
					break;
				}
				case 5: {
					setTitle(R.string.act1_title_tongxue);
					break;
				}
				case 6: {
					setTitle(R.string.act1_title_follow5);
					break;
				}
				}

				loadImage();
				pd.dismiss();
			} else {
				pd.dismiss();
				Toast.makeText(Dalnezo.this, "请检查您的网络连接。", Toast.LENGTH_SHORT)
						.show();
			}

			// The check runs only after a successful load and only while ver is 0; any non-null
			// reply other than "1.6" triggers the update dialog through handler.
			if (ver == 0 && success) {
				new Thread() {
					public void run() {
						ver = 1;
						String v = getList("https://version.example/v");
						if (v != null && !"1.6".equals(v)) {
							handler.sendEmptyMessage(0);
						}
					}
				}.start();
			}

		}
	};

	/**
	 * The back key asks for confirmation instead of leaving at once. Returning false without
	 * calling the superclass keeps the activity open until the user answers.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.logo)
					.setTitle("确认")
					.setMessage("确定要退出吗?")
					.setCancelable(true)
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The static page state is reset before finishing, so the next
									// launch in the same process starts on page 1.
									curPage = 1;
									cur = 1;
									finish();
								}
							})
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).show();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		// Maps the six image ids to result indexes 0 to 5; any other view leaves -1 and nothing
		// happens.
		int at = -1;
		switch (v.getId()) {
		case R.id.ImageView01:
			at = 0;
			break;
		case R.id.ImageView02:
			at = 1;
			break;
		case R.id.ImageView03:
			at = 2;
			break;
		case R.id.ImageView04:
			at = 3;
			break;
		case R.id.ImageView05:
			at = 4;
			break;
		case R.id.ImageView06:
			at = 5;
			break;
		}
		if (at != -1) {
			try {
				// 确认该位置有图片
				Content.results.get(at);
				Intent intent = new Intent(this, BigView.class);
				Bundle b = new Bundle();
				b.putInt("at", at);
				intent.putExtras(b);
				startActivity(intent);
			} catch (Exception e) {
			}
		}

	}

	private void rightClick() {
		// Forward paging stops at page 333. curPage is raised before the load so loadData fetches
		// the new page: from 4 it loads 5, and a failure brings it back to 4.
		if (curPage != 333) {
			curPage++;
			pd.setMessage("正在载入下一页...");
			pd.show();
			new Thread() {
				public void run() {
					// On a failed load the page number steps back, and cur is synced either way so
					// onResume sees no change. One page load runs at a time, so a fling after a
					// cancelled dialog waits for the load before it.
					synchronized (BaseActivity.class) {
						if (!loadData(true)) {
							curPage--;
						}
						cur = curPage;
					}
					loadHandler.sendEmptyMessage(0);
				}

			}.start();

		}
	}

	private void leftClick() {
		// On page 1 only a toast is shown, so curPage never goes below 1.
		if (curPage == 1) {
			Toast.makeText(Dalnezo.this, "已经是第一页了。", Toast.LENGTH_SHORT).show();
		} else {
			curPage--;
			pd.setMessage("正在载入上一页...");
			pd.show();
			new Thread() {
				public void run() {
					synchronized (BaseActivity.class) {
						if (!loadData(true)) {
							curPage++;
						}
						cur = curPage;
					}
					loadHandler.sendEmptyMessage(0);
				}

			}.start();

		}
	}

	/**
	 * Shows the update dialog; choosing yes hands the download address to an ACTION_VIEW intent.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			new AlertDialog.Builder(Dalnezo.this).setTitle("确认")
					.setMessage("有新版本微图，更新吗?").setCancelable(true)
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Uri uri = Uri
											.parse("https://download.example/app.apk");
									Intent it = new Intent(Intent.ACTION_VIEW,
											uri);
									startActivity(it);
								}
							})
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).show();
		}
	};

	/**
	 * Built when the activity object is created, with this activity as the listener for the
	 * gesture callbacks below.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(this);

	public boolean onTouch(View v, MotionEvent event) {
		viewid = v.getId();
		return mGestureDetector.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only horizontal positions count and velocity is ignored. A swipe from right to left
		// (start x greater) loads the next page; equal or left-to-right swipes load the previous
		// one.
		if (e1.getX() > e2.getX()) {
			rightClick();
		} else {
			leftClick();
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		// Uses the view recorded in onTouch, since the gesture callback itself does not say which
		// view was tapped.
		int at = -1;
		switch (viewid) {
		case R.id.ImageView01:
			at = 0;
			break;
		case R.id.ImageView02:
			at = 1;
			break;
		case R.id.ImageView03:
			at = 2;
			break;
		case R.id.ImageView04:
			at = 3;
			break;
		case R.id.ImageView05:
			at = 4;
			break;
		case R.id.ImageView06:
			at = 5;
			break;
		}
		if (at != -1) {

			try {
				// 确认该位置有图片
				Content.results.get(at);
				Intent intent = new Intent(this, BigView.class);
				Bundle b = new Bundle();
				b.putInt("at", at);
				intent.putExtras(b);
				startActivity(intent);
			} catch (Exception ex) {
			}
		}
		return false;
	}

}
