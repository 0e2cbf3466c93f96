/*
 * Holds one decoded picture per instance, while static fields share the chosen microblog, the
 * microblog names and the current page's pictures across activities.
 */
package com.dalnezo;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Bitmap;

/**
 * 一张图片；静态成员保存所选微博和当前页的图片
 */
public class Content {
	// 所选微博，-1 表示尚未从数据库读取
	static int weibo = -1;
	static String[] weibos = { "新浪微博", "搜狐微博", "嘀咕", "做啥", "人间网", "同学网",
			"Follow5" };
	static List<Content> results = new ArrayList<Content>();

	private Bitmap bitmap;

	Content(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
