/*
 * Builds a static warning page that shows the same tablet or phone background as the lock page, a
 * keyhole icon and a fixed white message. Everything is built in the constructor, with two
 * invisible weighted spacers setting the vertical position; it holds no state and handles no
 * input.
 */
package com.garsadex.activitylock.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.activity.view.UIHelper;

public class PersonalAreaWarnView extends LinearLayout {
	public PersonalAreaWarnView(Context context) {
		super(context);

		Drawable backgroundDrawable = null;
		// The tablet check picks the matching background image from assets, as the lock page does.
		if (UIHelper.isTablet(context))
			backgroundDrawable = new BitmapDrawable(this.getResources(),
					UIHelper.loadBitmapFromAssets(context,
							"pattern_lock_bg_pad.png"));
		else
			backgroundDrawable = new BitmapDrawable(this.getResources(),
					UIHelper.loadBitmapFromAssets(context,
							"pattern_lock_bg_phone.png"));
		setBackground(backgroundDrawable);

		setOrientation(LinearLayout.VERTICAL);

		View topSpaceView = new View(getContext());
		// The top spacer (weight 30) and bottom spacer (weight 50) share the free height 30:50.
		// The icon and text therefore start 37.5% of the way down that free space, above the
		// centre.
		topSpaceView.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 30));
		topSpaceView.setVisibility(View.INVISIBLE);
		this.addView(topSpaceView);

		final BitmapDrawable icon = new BitmapDrawable(this.getResources(),
				UIHelper.loadBitmapFromAssets(context,
						"pattern_lock_keyhole.png"));
		final View iconView = new View(context);
		int width = UIHelper.dp2px(64);
		int height = UIHelper.dp2px(64);
		LayoutParams layoutParams = new LayoutParams(width, height);
		// In this vertical layout, centre gravity on the child only centres it horizontally; the
		// spacers handle vertical placement.
		layoutParams.gravity = Gravity.CENTER;
		iconView.setLayoutParams(layoutParams);
		iconView.setBackground(icon);

		addView(iconView);

		TextView textView = new TextView(getContext());
		textView.setText("禁止在工作区外使用安全应用");
		textView.setTextColor(Color.WHITE);
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		// Leaves a 10 dp gap between the icon and the message.
		layoutParams.topMargin = UIHelper.dp2px(10);
		textView.setLayoutParams(layoutParams);
		textView.setGravity(Gravity.CENTER);

		addView(textView);

		View bottomSpaceView = new View(getContext());
		bottomSpaceView.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 50));
		bottomSpaceView.setVisibility(View.INVISIBLE);
		this.addView(bottomSpaceView);
	}
}
