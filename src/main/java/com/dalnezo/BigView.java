/*
 * Shows one picture of the current page full screen and turns a horizontal fling into show(at + 1)
 * or show(at - 1). When the index falls off either end, show moves curPage one step and loads it
 * on a worker thread. loadHandler then shows the first or last picture of the new page on the main
 * thread.
 */
package com.dalnezo;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * 大图浏览，左右滑动看下一张或上一张，越过本页的两端时翻页
 */
public class BigView extends BaseActivity implements View.OnTouchListener {
	ImageView im;
	int at;// 当前图片在本页的位置

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		im = new ImageView(this);
		im.setOnTouchListener(this);
		im.setLongClickable(true);
		setContentView(im);
		show(getIntent().getIntExtra("at", 0));
	}

	private void show(int i) {
		if (i >= 0 && i < Content.results.size()) {
			at = i;
			im.setImageBitmap(Content.results.get(at).getBitmap());
		} else if (i < 0 && curPage == 1) {
			Toast.makeText(this, "已经是第一页了。", Toast.LENGTH_SHORT).show();
		} else if (i < 0 || curPage != 333) {
			// 向后翻页时 step 为 1，向前为 -1；载入失败时退回原页；同一时间只载入一页
			final int step = i < 0 ? -1 : 1;
			// curPage moves before the load because loadData reads it, and steps back on failure.
			// For example, at 5 on page 1 a left fling calls show(6), curPage becomes 2, and step
			// 1 later shows index 0.
			curPage += step;
			new Thread() {
				public void run() {
					synchronized (BaseActivity.class) {
						if (!loadData(true)) {
							curPage -= step;
						}
					}
					loadHandler.sendEmptyMessage(step);
				}

			}.start();
		}
	}

	private Handler loadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// success is this activity's field, set by loadData on the worker thread; after a
			// failure, at and the picture stay as they were.
			if (success) {
				show(msg.what == 1 ? 0 : Content.results.size() - 1);
			} else {
				Toast.makeText(BigView.this, "请检查您的网络连接。", Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	private GestureDetector mGestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					if (e1.getX() > e2.getX()) {
						show(at + 1);
					} else {
						show(at - 1);
					}
					return false;
				}
			});

	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}
}
