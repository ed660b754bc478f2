/*
 * Shows toasts with a custom layout through one lazily created instance. That instance keeps the
 * first Context passed to getInstant and a single inflated view. Every showToast writes text into
 * that view's mText TextView, colours it white, then builds a new Toast around the same view and
 * shows it.
 */
package com.calretor.oasystem.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calretor.oasystem.R;

public class CustomToast {
	private static Context context;
	private static View toastView;
	private static CustomToast customToast;

	private CustomToast(Context context) {
		// Inflated with no parent, so the layout params of the layout's root are not applied.
		toastView = LayoutInflater.from(context).inflate(R.layout.toast_layout, null); //在这里获取到了
		CustomToast.context = context;
	}

	/**
	 * A later call with a different Context returns the existing instance and ignores its
	 * argument.
	 */
	public static CustomToast getInstant(Context context) {
		if (customToast == null) {
			customToast = new CustomToast(context);
		}
		return customToast;
	}

	public void showToast(String str) {
		TextView text = (TextView) toastView.findViewById(R.id.mText);  //获取到TextView.
		text.setTextColor(context.getResources().getColor(R.color.white));
		text.setText(" " + str + " ");   //自定义字符串修改文本内容.
		// Constructing a Toast needs a thread with a Looper, in practice the main thread.
		Toast toast = new Toast(context);  //建立吐司对象.
		toast.setDuration(Toast.LENGTH_LONG);  //设置显示的时长
		toast.setView(toastView);  //设置Toast的VIEW.
		toast.show();
	}

	public void showToast(int resId) {
		TextView text = (TextView) toastView.findViewById(R.id.mText);  //获取到TextView.
		text.setTextColor(context.getResources().getColor(R.color.white));
		// Unlike the String overloads, resource text gets no surrounding spaces.
		text.setText(resId);   //使用字符串资源修改文本内容.
		Toast toast = new Toast(context);  //建立吐司对象.
		toast.setDuration(Toast.LENGTH_LONG);  //设置显示的时长
		toast.setView(toastView);  //设置Toast的VIEW.
		toast.show();
	}

	/**
	 * @param str      吐司显示的内容
	 * @param duration 吐司显示时长
	 */
	public void showToast(String str, int duration) {
		TextView text = (TextView) toastView.findViewById(R.id.mText);  //获取到TextView.
		text.setTextColor(context.getResources().getColor(R.color.white));
		text.setText(" " + str + " ");   //自定义字符串修改文本内容.
		Toast toast = new Toast(context);  //建立吐司对象.
		// duration goes to Toast unchanged, and Toast expects LENGTH_SHORT or LENGTH_LONG.
		toast.setDuration(duration);  //设置显示的时长
		toast.setView(toastView);  //设置Toast的VIEW.
		toast.show();
	}
}
