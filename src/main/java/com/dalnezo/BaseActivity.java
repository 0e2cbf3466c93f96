/*
 * Base for the picture activities: onCreate reads the chosen microblog from the database while
 * none is set, and loadData fetches the list for curPage and decodes up to six pictures into
 * Content.results. Loads hold the BaseActivity class lock, and each activity's own success field
 * tells its handler how its last load ended.
 */
package com.dalnezo;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.dalnezo.db.DatabaseHelper;

public class BaseActivity extends Activity {
	static int curPage = 1;// 当前页，两个界面共用
	boolean success;// 最后一次载入是否成功

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 读取上次选择的微博
		if (Content.weibo < 0) {
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			Cursor c = dbHelper.getReadableDatabase().rawQuery(
					"select which from weibo", null);
			// An empty table leaves weibo at -1, so the next activity to be created queries again.
			if (c.moveToFirst()) {
				Content.weibo = c.getInt(0);
			}
			c.close();
			dbHelper.close();
		}
	}

	/**
	 * GET 请求，返回内容；失败返回 null
	 */
	String getList(String url) {
		try {
			try (InputStream in = new URL(url).openStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 载入当前微博第 curPage 页的图片，成功时放入 Content.results；同一时间只载入一页
	 */
	boolean loadData(boolean refresh) {
		synchronized (BaseActivity.class) {
			success = false;
			try {
				List<Content> page = new ArrayList<Content>();
				// 每行一个图片地址；没有列表或空列表时 new URL 抛出异常
				String[] urls = getList("http://list.example/list?weibo="
						+ Content.weibo + "&page=" + curPage).split("\n");
				// Any failure returns false or jumps to the catch before Content.results is
				// assigned, so a page is never replaced by a partial one; a null list fails at
				// split.
				for (int i = 0; i < urls.length && i < 6; i++) {
					try (InputStream in = new URL(urls[i]).openStream()) {
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						if (bitmap == null) {
							return false;
						}
						page.add(new Content(bitmap));
					}
				}
				Content.results = page;
				success = true;
			} catch (Exception e) {
			}
			return success;
		}
	}
}
