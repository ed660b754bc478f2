/*
 * Wraps one EditText, centred in a full-size RelativeLayout, for numeric entry with an optional
 * length cap. The constructor blocks long-click, hides the cursor, clears any context menu and
 * refuses the selection action mode, so text cannot be selected, copied or pasted in the field.
 * getText gives callers the field's live Editable.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class NumberEditView extends RelativeLayout {
	
	private static final String TAG = NumberEditView.class.getSimpleName();
	
	private EditText mEdit;
	
	/**
	 * A maxLength of 1 or more caps the number of characters; 0 or a negative value leaves the
	 * length unlimited.
	 */
	public NumberEditView(Context context, int maxLength) {
		super(context);
        
        LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
        
        mEdit = new EditText(context);
        LayoutParams rParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Centred in the parent, with 16dp margins at the left, right and top.
        rParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        rParams.leftMargin = UIHelper.dp2px(16);
        rParams.rightMargin = UIHelper.dp2px(16);
        rParams.topMargin = UIHelper.dp2px(16);
        mEdit.setLayoutParams(rParams);
        mEdit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        mEdit.setBackgroundDrawable(UIHelper.createRectDrawable(Color.LTGRAY));
        mEdit.setLongClickable(false);
        // Clears any items put into the context menu, so no copy or paste entries are offered even
        // if a menu is created.
        mEdit.setOnCreateContextMenuListener(
        		new OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						if (menu != null)
						    menu.clear();
					}
        			
        		});
        mEdit.setCursorVisible(false);
        mEdit.setTextIsSelectable(false);
        // onCreateActionMode returns false, so the selection action mode never starts and the
        // other callbacks are never reached.
        mEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			
        	@Override
        	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        		return false;
        	}
			
        	@Override
        	public void onDestroyActionMode(ActionMode mode) {
        	}
			
        	@Override
        	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        		return false;
        	}
			
        	@Override
        	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        		return true;
        	}
        });
        // Stops the keyboard from opening its full-screen extract editor over the view, for
        // example in landscape.
        mEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        
        if (maxLength > 0) {
        	// Replaces any input filters with one LengthFilter; with maxLength 6, a seventh typed
        	// digit is dropped.
        	mEdit.setFilters(new InputFilter[]{
        		new InputFilter.LengthFilter(maxLength)
        	});
        }
        
        addView(mEdit);
	}
	
	/**
	 * Returns the field's own Editable rather than a copy of its text, so it reflects later
	 * typing.
	 */
	public Editable getText() {
		return mEdit.getText();
	}
}
