/*
 * Draws blinking red rectangles around a list of views in a full-screen overlay window. initHint
 * builds the overlay view once and adds a surface callback that starts a draw thread when the
 * surface is created and interrupts it when it is destroyed. show and hide add and remove the
 * overlay through WindowManager and do nothing until initHint has run. setViewList swaps the views
 * to outline under the same lock the draw thread holds while drawing.
 */
package com.garsadex.sso;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.garsadex.ssl.vpn.common.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SSORecordHint {
	private static final String TAG = SSORecordHint.class.getSimpleName();

	private Context mContext;
	private WindowManager mWindowManager;
	private HintView mHintView;

	private WindowManager.LayoutParams mLayoutParams;
	private boolean mInited = false;

	/**
	 * Weak references let outlined views be collected; cleared references are skipped when
	 * drawing.
	 */
	private ArrayList<WeakReference<View>> mViewList;
	/**
	 * Shared by setViewList on the caller's thread and the draw thread.
	 */
	private Lock mLock;

	public SSORecordHint(Context context) {
		mContext = context;
		mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mLock = new ReentrantLock();
		mViewList = new ArrayList<WeakReference<View>>();

		mLayoutParams = new WindowManager.LayoutParams();
		mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		mLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		/**
		 * TYPE_PHONE 浮在应用之上
		 */
		mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		mLayoutParams.format = PixelFormat.RGBA_8888;
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		// This overrides the TYPE_PHONE set above, so the window is added as TYPE_SYSTEM_OVERLAY.
		mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
	}

	public boolean initHint() {
		// Later calls create no second view or callback; the method always returns true.
		if (!mInited) {
			mHintView = new HintView(mContext);
			SurfaceView sv = mHintView.getSurface();
			sv.getHolder().setFormat(PixelFormat.RGBA_8888);
			sv.getHolder().addCallback(new SurfaceHolder.Callback() {
				private DrawThread mDrawThread;

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					Log.info(TAG, "surface created");
					// A new thread is started for each surface creation and interrupted when that
					// surface is destroyed.
					mDrawThread = new DrawThread(holder);
					mDrawThread.start();
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
					Log.info(TAG, "surface changed");
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					Log.info(TAG, "surface destroyed");
					if (mDrawThread != null) {
						mDrawThread.interrupt();
					}
				}

				final class DrawThread extends Thread {
					private SurfaceHolder mHolder;
					private Paint mPaint;

					public DrawThread(SurfaceHolder holder) {
						mHolder = holder;
						mPaint = new Paint();
						mPaint.setColor(Color.RED);
						mPaint.setStyle(Paint.Style.STROKE);
						mPaint.setStrokeWidth(10);
					}

					@Override
					public void run() {
						boolean clear = false;
						while (!isInterrupted()) {
							// 交替绘制与清除，使提示框闪烁
							clear = (!clear) ? true : false;

							try {
								// The lock covers canvas locking and drawing so setViewList cannot
								// swap the list mid-iteration.
								mLock.lock();
								Canvas canvas = mHolder.lockCanvas();
								if (canvas != null) {
									// The whole canvas is wiped each pass so old rectangles
									// vanish.
									canvas.drawColor(Color.TRANSPARENT,
											PorterDuff.Mode.CLEAR);
									if (!clear) {
										int[] coord = new int[2];
										// Screen rectangles are shifted into overlay coordinates:
										// a view at screen (100, 300) with the overlay at (0, 48)
										// is drawn at (100, 252).
										mHintView.getLocationOnScreen(coord);
										for (WeakReference<View> vRef : mViewList) {
											View v = vRef.get();
											if (v != null) {
												Rect rect = ViewHierarchy
														.getScreenPosition(v);
												if (rect != null) {
													Rect drawRect = new Rect(
															rect.left
																	- coord[0],
															rect.top
																	- coord[1],
															rect.right
																	- coord[0],
															rect.bottom
																	- coord[1]);
													canvas.drawRect(
															drawRect,
															mPaint);
												}
											}
										}
									}
									// Posted only when a canvas was obtained.
									mHolder.unlockCanvasAndPost(canvas);
								}
							} catch (Exception e) {
								Log.error(TAG, "draw rect fail", e);
							} finally {
								mLock.unlock();
							}

							// Ten 50 ms sleeps give 500 ms between passes; checking the flag each
							// step ends the wait within one sleep of an interrupt.
							for (int i = 0; !isInterrupted() && i < 10; ++i) {
								try {
									Thread.sleep(50, 0);
								} catch (Exception e) {
									Log.error(TAG, "sleep error", e);
									if (e instanceof InterruptedException) {
										// 恢复中断标志，使外层循环结束
										interrupt();
									}
								}
							}
						}
					}
				}
			});

			mInited = true;
		}

		return true;
	}

	public void show() {
		// isShown keeps the overlay from being added twice; failures are logged, not thrown.
		if (mHintView != null && !mHintView.isShown()) {
			try {
				mWindowManager.addView(mHintView, mLayoutParams);
			} catch (Exception e) {
				Log.error(TAG, "show overlay hint fail", e);
			}
		}
	}

	public void hide() {
		if (mHintView != null && mHintView.isShown()) {
			try {
				mWindowManager.removeView(mHintView);
			} catch (Exception e) {
				Log.error(TAG, "hide overlay hint fail", e);
			}
		}
	}

	public void setViewList(ArrayList<WeakReference<View>> viewList) {
		mLock.lock();
		// The caller's list itself is kept, not a copy, and is read by the draw thread.
		mViewList = viewList;
		mLock.unlock();
	}
}
