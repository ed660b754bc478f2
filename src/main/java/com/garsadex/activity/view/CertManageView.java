/*
 * A full-screen certificate picker with a fixed title bar (back, a centred label, finish), a
 * scrolling area holding a list of entries, and an import button below the list. The host fills
 * the list through clearCertList, addItem and updateItems, and gets user actions back through
 * CertEventListener. Tapping a row selects it and shows a tick. Long-pressing a row swaps its icon
 * for a delete icon; tapping that icon reports the entry through onRemove and drops it. A
 * touch-down outside that icon's screen rectangle, caught in onInterceptTouchEvent, cancels the
 * pending removal.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.ssl.vpn.common.Common;
import com.garsadex.ssl.vpn.common.Log;
import com.garsadex.ssl.vpn.common.Values;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CertManageView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "CertManageView";
    
    private Button mBack = null;
    private Button mSelect = null;
    private Button mFinish = null;
    private CertListView mList = null;
    private CertListAdapter mAdapter = null;
    private Button mImport = null;
    private CertEventListener mListener = null;
    /**
     * Screen-coordinate rectangle of the delete icon on the row pending removal, or null when no
     * removal is pending; set by a long-press and cleared by a touch-down outside it.
     */
    private Rect mIconRect = null;

    /**
     * onFinish and onRemove receive the displayed string and its attached object exactly as they
     * were passed to addItem.
     */
    public interface CertEventListener {
        public void onBack();

        public void onFinish(String certFileName, Object givenValue);

        public void onImport();

        public void onRemove(String certFileName, Object givenValue);
    }

    public CertManageView(Context context) {
        super(context);

        // Used as the square bounds of the back and import icons, not as view padding.
        final int padding = UIHelper.dp2px(28);

        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Values.colors.COMMON_BG_COLOR);

        // #title: [backButton][space][selectText][space][finishButton]
        LinearLayout titleLayout = new LinearLayout(context);
        // The title bar is added before the scroll view, so it stays fixed while the content below
        // scrolls.
        addView(titleLayout);

        // #sv
        ScrollView sv = new ScrollView(context);
        addView(sv);
        // Stretches the content layout to the full viewport when the list is short, so the grey
        // background fills the screen.
        sv.setFillViewport(true);

        // #contentLayout
        LinearLayout contentLayout = new LinearLayout(context);
        sv.addView(contentLayout);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout
                .setLayoutParams(new FrameLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        contentLayout.setBackgroundColor(Color.rgb(0xef, 0xef, 0xf4));

        // #titlePanel
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        titleLayout.setBackgroundColor(Values.colors.CERTMANAGER_TITLE_BG);

        // #back
        mBack = new TextButton(context, Values.strings.CERT_BACK_TEXT);
        UIHelper.formatTextView(mBack, false);
        // Only the left padding is zeroed, so the back arrow sits flush with the edge.
        mBack.setPadding(0, mBack.getPaddingTop(), mBack.getPaddingRight(),
                mBack.getPaddingBottom());
        mBack.setOnClickListener(this);
        titleLayout.addView(mBack);
        // If the icon fails to load, the error is only logged and the button keeps its text alone.
        try {
            Bitmap bm = decodeAsset(context, "es_back48.png");
            BitmapDrawable bd = new BitmapDrawable(bm);
            // setCompoundDrawables draws with the drawable's own bounds, so without setBounds the
            // icon would not appear.
            bd.setBounds(0, 0, padding, padding);
            mBack.setCompoundDrawables(bd, null, null, null);
        } catch (Exception e) {
            Log.debug(TAG, e.getMessage());
        }

        // #space(1)
        TextView tvSpace = new TextView(context);
        // A zero-width spacer with weight 1; the two spacers split the free width equally, placing
        // the label between the back and finish buttons.
        tvSpace.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1));
        tvSpace.setVisibility(View.INVISIBLE);
        titleLayout.addView(tvSpace);

        // #selectText
        mSelect = new TextButton(context, Values.strings.CERT_SELECT_TEXT);
        UIHelper.formatTextView(mSelect, false);
        // The label looks like a button but has no listener and takes no clicks.
        mSelect.setClickable(false);
        titleLayout.addView(mSelect);

        // #space(2)
        tvSpace = new TextView(context);
        tvSpace.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1));
        tvSpace.setVisibility(View.INVISIBLE);
        titleLayout.addView(tvSpace);

        // #finish
        mFinish = new TextButton(context, Values.strings.CERT_FINISH_TEXT);
        mFinish.setOnClickListener(this);
        UIHelper.formatTextView(mFinish, false);
        titleLayout.addView(mFinish);

        // #paddingTop
        tvSpace = new TextView(context);
        // Shared by the gap above the list and the gap between the list and the import button.
        final int spaceHeight = UIHelper.dp2px(30);
        tvSpace.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                spaceHeight));
        contentLayout.addView(tvSpace);

        // #listLayout
        LinearLayout listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        contentLayout.addView(listLayout);

        // #certList
        mList = new CertListView(context);
        mList.setDivider(new ColorDrawable(Values.colors.COMMON_DIVIDER_COLOR));
        mList.setDividerHeight(1);
        listLayout.addView(mList);

        mAdapter = new CertListAdapter(context);
        mList.setAdapter(mAdapter);
        mList.setBackgroundDrawable(new ColorDrawable(0xffffffff));

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Selecting does not clear a pending removal; getView shows the delete icon in
                // preference to the tick.
                mAdapter.select(position);
            }
        });

        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Returning true consumes the long-press so no item click follows. A second
                // long-press on the row already pending returns null, clearing mIconRect while
                // that row keeps its delete icon.
                mIconRect = mAdapter.willRemove(view, position);
                return true;
            }
        });

        // #middlePadding
        tvSpace = new TextView(context);
        tvSpace.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                spaceHeight));
        contentLayout.addView(tvSpace);

        // #import
        mImport = new Button(context);
        mImport.setText(Values.strings.CERT_IMPORT_TEXT);
        UIHelper.formatTextView(mImport, true);
        mImport.setOnClickListener(this);
        mImport.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        StateListDrawable sd = new StateListDrawable();
        // The pressed state is added first because EMPTY_STATE_SET matches every state and the
        // first match wins.
        sd.addState(PRESSED_ENABLED_STATE_SET,
                new BorderDrawable(Values.colors.LIST_ITEM_PRESSED_BG));
        sd.addState(EMPTY_STATE_SET, new BorderDrawable(0xffffffff));
        mImport.setBackgroundDrawable(sd);

        try {
            Bitmap bm = decodeAsset(context, "es_go32.png");
            BitmapDrawable bd = new BitmapDrawable(bm);
            bd.setBounds(0, 0, padding, padding);
            mImport.setCompoundDrawables(null, null, bd, null);
        } catch (Exception e) {
            Log.debug(TAG, e.getMessage());
        }
        contentLayout.addView(mImport);
    }

    /**
     * Closes the asset stream in finally, so it is released even when decoding throws.
     */
    private static Bitmap decodeAsset(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    public void setCertEventListener(CertEventListener listener) {
        mListener = listener;
    }

    public void clearCertList() {
        mAdapter.clearData();
    }

    /**
     * The entry is not displayed until updateItems notifies the list.
     */
    public void addItem(String value, Object certFileName) {
        mAdapter.addData(value, certFileName);
    }

    /**
     * Needed after clearCertList and addItem, which change the data without redrawing.
     */
    public void updateItems() {
        mAdapter.notifyDataSetChanged();
    }

    public void setSelectedItem(int index) {
        // Out-of-range indexes are ignored; a valid one redraws the list.
        mAdapter.select(index);
    }

    @Override
    public void onClick(View v) {
        // With no listener set, every click is ignored, including the warnings.
        if (mListener != null) {
            if (v == mBack) {
                mListener.onBack();
            } else if (v == mFinish) {
                Pair<String, Object> pair = mAdapter.getSelected();
                if (pair == null) {
                    Toast.makeText(getContext(),
                            Values.strings.CERT_NOT_SELECT_WARNING,
                            Toast.LENGTH_SHORT).show();
                } else {
                    mListener.onFinish(pair.first, pair.second);
                }
            } else if (v == mImport) {
                // Import is offered only when Common.getCertListPath returns a path; otherwise a
                // warning toast is shown.
                if(Common.getCertListPath() == null) {
                    Toast.makeText(getContext(),
                            Values.strings.SDCARD_NOT_FOUND_WARNING,
                            Toast.LENGTH_SHORT).show();
                } else {
                    mListener.onImport();
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a touch-down is checked. Raw coordinates are screen-based, matching getIconRect, so
        // the check works wherever the list is scrolled.
        if (mIconRect != null
                && MotionEvent.ACTION_DOWN == ev.getAction()) {
            boolean contain = mIconRect.contains((int) ev.getRawX(),
                    (int) ev.getRawY());
            if (!contain) {
                mAdapter.willRemove(null, -1);
                mIconRect = null;
            }
        }
        // The event is always passed on, so a touch inside the rectangle still reaches the delete
        // icon.
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Fills its area with one colour and draws a one-pixel border line along the top and bottom
     * edges, sized from the canvas rather than from getBounds.
     */
    private static class BorderDrawable extends Drawable {
        private int mFillColor = 0;

        public BorderDrawable(int color) {
            mFillColor = color;
        }

        @Override
        public void draw(Canvas canvas) {
            int w = canvas.getWidth();
            int h = canvas.getHeight();

            canvas.drawColor(mFillColor);

            Paint p = new Paint();
            p.setColor(Values.colors.BTN_IMPORTCERT_BORDER);
            canvas.drawLine(0, 0, w - 1, 0, p);
            canvas.drawLine(0, h - 1, w - 1, h - 1, p);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // 0 is PixelFormat.UNKNOWN.
            return 0;
        }
    }

    /**
     * Measures every row so the list takes its full height and the outer ScrollView does the
     * scrolling.
     */
    private class CertListView extends ListView {
        public CertListView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Integer.MAX_VALUE >> 2 is 0x1FFFFFFF (536870911), which fits in the 30-bit size
            // field, so getSize returns it unchanged and AT_MOST lets the list grow as tall as its
            // rows need.
            final int allHeight = MeasureSpec.getSize(Integer.MAX_VALUE >> 2);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(allHeight,
                    MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private class CertListAdapter extends BaseAdapter {

        /**
         * Pairs of displayed text and attached object, in insertion order; list positions index
         * this list directly.
         */
        private ArrayList<Pair<String, Object>> mData = new ArrayList<Pair<String, Object>>();

        /**
         * -1 means no selected row and no row pending removal.
         */
        private int mSelected = -1;
        private int mWillRemove = -1;
        private Bitmap mSelectedBmp = null;
        private Bitmap mRemoveBmp = null;

        public CertListAdapter(Context context) {
            // If the first decode throws, the second is not tried; a null bitmap later just shows
            // no icon.
            try {
                mSelectedBmp = decodeAsset(context, "es_tick48.png");
                mRemoveBmp = decodeAsset(context, "es_delete48.png");
            } catch (Exception e) {
                Log.debug(TAG, e.getMessage());
            }
        }

        public void addData(String value, Object certFileName) {
            mData.add(Pair.create(value, certFileName));
        }

        public void clearData() {
            mData.clear();
            mSelected = -1;
            mWillRemove = -1;
        }

        /**
         * Keeps mSelected on the same entry: with 3 selected, removing 1 gives 2; removing 3
         * itself gives -1. The list is not redrawn here.
         */
        public void removeItem(int index) {
            if (index >= 0 && index < mData.size()) {
                mData.remove(index);
                if (mSelected == index) {
                    mSelected = -1;
                } else if (mSelected > index) {
                    --mSelected;
                }
            }
        }

        public void select(int index) {
            if (index >= 0 && index < mData.size()) {
                mSelected = index;
                notifyDataSetChanged();
            }
        }

        /**
         * Returns null when nothing is selected or the index has fallen outside the data.
         */
        public Pair<String, Object> getSelected() {
            if (mSelected < 0 || mSelected >= mData.size()) {
                return null;
            } else {
                return mData.get(mSelected);
            }
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int index) {
            if (index < 0 || index >= mData.size()) {
                return null;
            } else {
                return mData.get(index);
            }
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Marks index as pending removal and returns the delete icon's screen rectangle, or null.
         * Called with -1 and no view to cancel; calling with the index already pending does
         * nothing and returns null.
         */
        public Rect willRemove(View cell, final int index) {
            if (mWillRemove != index) {
                mWillRemove = index;
                final int position = mWillRemove;
                Rect result = null;
                if (mWillRemove >= 0 && mWillRemove < mData.size()) {
                    ((CertItem) cell).setIconClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener sees the entry before it is taken out of the data.
                            if (mListener != null) {
                                Pair<String, Object> data = mData
                                        .get(position);
                                mListener.onRemove(data.first, data.second);
                            }
                            // Removing also shifts the selection and clears the pending state,
                            // then redraws so the tick and icons move with their entries.
                            removeItem(index);
                            mWillRemove = -1;
                            notifyDataSetChanged();
                        }
                    });
                    notifyDataSetChanged();
                    // The icon view has a fixed 48dp size whether or not a bitmap is shown, so its
                    // current screen position matches where the delete icon will be drawn.
                    result = ((CertItem) cell).getIconRect();
                } else {
                    notifyDataSetChanged();
                }
                return result;
            }
            return null;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CertItem lout = null;
            if (convertView != null) {
                lout = (CertItem) convertView;
            } else {
                lout = new CertItem(getContext());
                
                lout.setOrientation(HORIZONTAL);
                // Blocking descendant focus keeps the row itself as the click target, so item
                // clicks and long-presses reach the list.
                lout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }

            // Pending removal takes precedence over selection for the same row.
            if (mWillRemove == position) {
                lout.setIcon(mRemoveBmp);
                // Must follow setIcon, which turns clicking back off.
                lout.setIconCanClick();
            } else if (mSelected == position) {
                lout.setIcon(mSelectedBmp);
            } else {
                lout.setIcon(null);
            }

            Pair<String, Object> data = mData.get(position);
            String privKeyName = data.first;
            lout.setText(privKeyName);
            return lout;
        }

        private class CertItem extends LinearLayout {

            private TextView mTextView = null;
            private ImageView mIconView = null;
            private StateListDrawable mIconBg = null;

            public CertItem(Context context) {
                super(context);
                setOrientation(HORIZONTAL);
                setGravity(Gravity.CENTER_VERTICAL);

                // Uses the button style for its text look, then clears the background and turns
                // off clicking so taps fall through to the row.
                mTextView = new TextView(getContext(), null,
                        android.R.attr.buttonStyle);
                addView(mTextView);
                UIHelper.formatTextView(mTextView, true);
                mTextView.setBackgroundDrawable(new ColorDrawable(0));
                // Zero width with weight 1 fills the space left of the icon.
                mTextView.setLayoutParams(new LayoutParams(0, -2, 1));
                mTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                mTextView.setClickable(false);

                mIconView = new ImageView(context);
                final int width = UIHelper.dp2px(48);
                LayoutParams llp = new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                llp.width = width;
                llp.height = width;
                mIconView.setLayoutParams(llp);
                mIconView.setAdjustViewBounds(false);
                mIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Matches the text's right compound padding plus 8dp on each side of the icon.
                int padding = mTextView.getCompoundPaddingRight()
                        + UIHelper.dp2px(8);
                mIconView.setPadding(padding, 0, padding, 0);

                // Applied only while the icon is clickable, giving pressed feedback on the delete
                // icon.
                mIconBg = new StateListDrawable();
                ColorDrawable cd = new ColorDrawable(
                        Values.colors.LIST_ITEM_PRESSED_BG);
                mIconBg.addState(PRESSED_ENABLED_STATE_SET, cd);
                cd = new ColorDrawable(0);
                mIconBg.addState(EMPTY_STATE_SET, cd);
                addView(mIconView);
            }

            public void setText(String value) {
                mTextView.setText(value);
            }

            /**
             * Also resets background, focus and clickability, so a row is inert unless
             * setIconCanClick follows.
             */
            public void setIcon(Bitmap bm) {
                mIconView.setImageBitmap(bm);
                mIconView.setBackgroundDrawable(null);
                mIconView.setFocusable(false);
                mIconView.setClickable(false);
            }

            public void setIconCanClick() {
                mIconView.setBackgroundDrawable(mIconBg);
                mIconView.setFocusable(true);
                mIconView.setClickable(true);
            }

            public void setIconClickListener(
                    android.view.View.OnClickListener listener) {
                mIconView.setOnClickListener(listener);
            }

            /**
             * getLocalVisibleRect gives the visible area in the icon's own coordinates; offsetTo
             * then moves its top-left to the icon's screen position, so the result can be compared
             * with raw touch coordinates.
             */
            public Rect getIconRect() {
                Rect result = new Rect();
                int[] location = new int[2];
                mIconView.getLocalVisibleRect(result);
                mIconView.getLocationOnScreen(location);
                result.offsetTo(location[0], location[1]);
                return result;
            }
        }
    }
}
