/*
 * Static helpers for sizing, drawables, screen orientation and bitmaps used by the view classes.
 * init stores the display metrics, which dp2px, screenWidth, screenHeight and every method built
 * on dp2px read; calling them before a successful init dereferences a null mMetrics. The drawable
 * factories return rounded ShapeDrawables or a bordered GradientDrawable. resizeBitmap scales and
 * crops an image to fill a target size. The rest check for tablets, lock orientation, style
 * TextViews and load bitmaps from assets.
 */
package com.garsadex.activity.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class UIHelper {
    private static DisplayMetrics mMetrics;
    /**
     * Padding cache for formatTextView, where 0 means not yet computed.
     */
    private static int mPaddingLeft = 0;
    private static int mPaddingTop = 0;
    private static int mPaddingRight = 0;
    private static int mPaddingBottom = 0;

    /**
     * 初始化类
     *
     * @param context
     * @return context为空时返回false
     */
    public static boolean init(Context context) {
        if (context == null) {
            return false;
        } else {
            mMetrics = context.getResources().getDisplayMetrics();
            return true;
        }
    }

    /**
     * 将dp值转换成px值
     *
     * @param dp
     * @return px值
     */
    public static int dp2px(float dp) {
        // Adding 0.5 before truncation rounds positive values to the nearest pixel: at density
        // 2.75, 5 dp gives 13.75 + 0.5 = 14.25, so 14 px.
        return (int) ((dp * mMetrics.density) + 0.5f);
    }

    /**
     * @return the screen width in pixels
     */
    public static int screenWidth() {
        return mMetrics.widthPixels;
    }

    /**
     * @return the screen height in pixels
     */
    public static int screenHeight() {
        return mMetrics.heightPixels;
    }

    /**
     * 创建一个圆角的drawable
     *
     * @param radius 半径
     * @param color  颜色
     * @return drawable
     */
    public static Drawable createRoundDrawable(float radius, int color) {
        // The radius is converted to whole pixels first, then used for all eight values, two per
        // corner.
        radius = UIHelper.dp2px(radius);
        float[] r = new float[]{radius, radius, radius, radius, radius,
                radius, radius, radius};
        RoundRectShape rr = new RoundRectShape(r, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setAntiAlias(true);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /**
     * 创建一个自定义圆角的drawable
     *
     * @param radius 每个角的半径，顺序是左上、右上、右下、左下
     * @param color  颜色
     * @return drawable
     */
    public static Drawable createRoundDrawable(float[] radius, int color) {
        float[] r = new float[]{
                UIHelper.dp2px(radius[0]),
                UIHelper.dp2px(radius[1]),
                UIHelper.dp2px(radius[2]),
                UIHelper.dp2px(radius[3]),
                UIHelper.dp2px(radius[4]),
                UIHelper.dp2px(radius[5]),
                UIHelper.dp2px(radius[6]),
                UIHelper.dp2px(radius[7])};
        RoundRectShape rr = new RoundRectShape(r, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setAntiAlias(true);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /**
     * 创建一个直角边框的drawable
     *
     * @param color 边框线的颜色
     * @return drawable
     */
    public static Drawable createRectDrawable(int color) {
        // This 1 dp value is the stroke width, not a corner radius; the corners stay square and
        // the fill is opaque white.
        int radius = UIHelper.dp2px(1);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(0);
        drawable.setStroke(radius, color);
        drawable.setColor(0xffffffff);
        return drawable;
    }

    /**
     * 判断是否是平板
     *
     * @param context
     * @return 是否是平板
     */
    public static boolean isTablet(Context context) {
        // Keeps only the size bits of screenLayout; large and xlarge sizes count as a tablet.
        int size = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 设置Activity的横竖屏，并且判断是否切换了
     *
     * @param activity
     * @return 方向是否切换了
     */
    public static boolean setActivityOrientation(Activity activity) {
        // Tablets get landscape and phones portrait; the result is true when the current
        // configuration is not yet in the requested orientation.
        boolean change = false;
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        if (UIHelper.isTablet(activity)) { // 平板 - 横屏显示
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            if (Configuration.ORIENTATION_LANDSCAPE != activity.getResources().getConfiguration().orientation) {
                change = true;
            }
        } else { // 手机 - 竖屏显示
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if (Configuration.ORIENTATION_PORTRAIT != activity.getResources().getConfiguration().orientation) {
                change = true;
            }
        }
        activity.setRequestedOrientation(orientation);
        return change;
    }

    /**
     * 重新设置图片的尺寸
     *
     * @param sourceBitmap
     * @param width
     * @param height
     * @return 缩放并裁剪后的图片
     */
    public static Bitmap resizeBitmap(Bitmap sourceBitmap, int width, int height) {
        int newWidth = width;
        int newHeight = height;
        // The image is scaled to cover the target, then cropped. The cross-multiplied test asks
        // whether the source is taller in proportion than the target. For a 1000x2000 image into
        // 1080x1920, 2,160,000 > 1,920,000, so it scales by width (1.08) to 1080x2160 and keeps
        // the top 1920 rows.
        float scale = (float) height / sourceBitmap.getHeight();
        if (sourceBitmap.getHeight() * width > sourceBitmap.getWidth() * height) {
            scale = (float) width / sourceBitmap.getWidth();
            newHeight = (int) (sourceBitmap.getHeight() * scale);
        } else {
            // Otherwise the image is scaled by height: a 2000x1000 image into 1080x1920 scales by
            // 1.92 to 3840x1920.
            newWidth = (int) (sourceBitmap.getWidth() * scale);
        }
        Bitmap newBitmap = Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, true);
        if (newBitmap.getHeight() > height) {
            return Bitmap.createBitmap(newBitmap, 0, 0, width, height);
        } else {
            // Wider results are cropped around the horizontal centre; in the example above, x
            // starts at (3840 - 1080) / 2 = 1380.
            return Bitmap.createBitmap(newBitmap, (newBitmap.getWidth() - width) / 2, 0, width, height);
        }
    }

    /**
     * 格式化TextView
     *
     * @param view
     * @param setTextColor
     */
    public static void formatTextView(TextView view, boolean setTextColor) {
        // The paddings are computed on the first call and reused, so they reflect the density at
        // that time.
        if (mPaddingLeft == 0) {
            mPaddingLeft = dp2px(8);
            mPaddingTop = dp2px(6);
            mPaddingRight = dp2px(8);
            mPaddingBottom = dp2px(6);
        }
        view.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        if (setTextColor) {
            view.setTextColor(Color.BLACK);
        }
    }

    /**
     * 从Assets里面读取Bitmap
     *
     * @param context
     * @param fileName
     * @return 读取失败时返回null
     */
    public static Bitmap loadBitmapFromAssets(Context context, String fileName) {
        Bitmap bm = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(fileName);
            bm = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bm;
    }
}
