/*
 * Walks an Android view tree depth-first and gives each view a coded id built from its path of
 * child indexes. It either collects visible, recognised leaf views as JSON records, or searches
 * the tree for the view an SSOControl matches. Each record holds the type, resource id, coded id,
 * text and a scaled position relative to a root rectangle. getControls and findViewById number the
 * tree the same way, so a coded id reported by one can be looked up by the other. Positions are
 * computed from the scale and root rectangle fields, so setScale and setRootRect take effect only
 * if called before getControls.
 */
package com.garsadex.sso;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.garsadex.ssl.vpn.common.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewHierarchy {
	private static final String TAG = ViewHierarchy.class.getSimpleName();
	private static final String FIRST_WINDOW_ID = "0"; // 根节点编号
	/**
	 * Multiplies every coordinate after the root offset is removed; the default 1.0 leaves
	 * coordinates unchanged.
	 */
	private float mScale = 1.0f; // 缩放比例
	/**
	 * Its left and top are subtracted from each screen position before scaling.
	 */
	private Rect mRootRect = new Rect(0, 0, 0, 0);

	public void setScale(float scale) {
		mScale = scale;
	}

	public void setRootRect(Rect rootRect) {
		mRootRect = rootRect;
	}

	// 获取控件信息
	public JSONArray getControls(View decorView,
			ArrayList<View> decorViewsExceptNormalWindow) {
		JSONArray normalWindowControls;
		if (decorView == null)
			normalWindowControls = new JSONArray();
		else {
			// A null decorView yields an empty array; otherwise the root gets id "0", and a root
			// that is not a group is recorded on its own.
			normalWindowControls = new JSONArray();
			if (decorView instanceof ViewGroup)
				addViewGroupInfo(normalWindowControls, (ViewGroup) decorView,
						FIRST_WINDOW_ID);
			else
				addViewInfo(normalWindowControls, decorView, FIRST_WINDOW_ID);
		}
		return normalWindowControls;
	}

	// 获取子节点的编号
	private String getChildId(String pid, int num) {
		// Appends the child index to the parent id, so the second child of the root's first child
		// is "0-0-1".
		return String.format("%s-%d", pid, num);
	}

	// 通过编号来获取控件
	private View getView(View parentView, String pid, SSOControl ctrl) {
		assert parentView != null && ctrl != null;

		// Checks the node itself before its children in index order, so the first match in
		// pre-order wins; null means nothing in this subtree matched.
		if (ctrl.equalView(parentView, pid))
			return parentView;

		if (!(parentView instanceof ViewGroup))
			return null;

		for (int i = 0; i < ((ViewGroup) parentView).getChildCount(); ++i) {
			View childView = ((ViewGroup) parentView).getChildAt(i);
			String childId = getChildId(pid, i);

			View targetView = getView(childView, childId, ctrl);
			if (targetView != null)
				return targetView;
		}

		return null;
	}

	// SSO通过配置项查找目标控件
	public View findViewById(View decorView, SSOControl ctrl) {
		if (decorView == null || ctrl == null)
			return null;

		View foundCtrl;
		foundCtrl = getView(decorView, FIRST_WINDOW_ID, ctrl);

		return foundCtrl;
	}

	// 遍历控件树，获取控件信息
	private void addViewGroupInfo(JSONArray infos, ViewGroup parentView,
			String pid) {
		assert infos != null && parentView != null;
		// A Spinner is recorded as one control rather than walked, so its inner child views never
		// appear in the output.
		if (parentView instanceof Spinner)// 只获取spinner头控件信息
			addViewInfo(infos, parentView, pid);
		else {
			for (int i = 0; i < parentView.getChildCount(); ++i) {
				View childView = parentView.getChildAt(i);
				if (childView instanceof ViewGroup)
					addViewGroupInfo(infos, (ViewGroup) childView,
							getChildId(pid, i));
				else
					addViewInfo(infos, childView, getChildId(pid, i));
			}
		}
	}

	private static boolean isViewVisible(View view) {
		if (view == null)
			return false;
		return view.getVisibility() == View.VISIBLE;
	}

	public static Rect getScreenPosition(View view) {
		if (!isViewVisible(view))
			return null;

		int[] loc = new int[2]; // 以屏幕左上角为原点，View的左上角坐标

		loc[1] = loc[0] = 0;
		// getLocationOnScreen fills loc with the view's top-left corner; width and height come
		// from the last layout pass.
		view.getLocationOnScreen(loc);
		Rect position = new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
		return position;
	}

	/**
	 * Example: with a root top of 50, the rect (10,100,110,140) becomes (10,50,110,90), keeping
	 * width and height.
	 */
	private void fixRect(Rect rect) { // 转换为相对根区域的坐标
		int oldw = rect.width();
		int oldh = rect.height();
		rect.left -= mRootRect.left;
		rect.top -= mRootRect.top;
		rect.right = rect.left + oldw;
		rect.bottom = rect.top + oldh;
	}

	private void scaleRect(Rect rect) {
		// Each int is multiplied by the float and truncated back to int by the compound
		// assignment, e.g. 101 at scale 0.5 gives 50.
		rect.left *= mScale;
		rect.top *= mScale;
		rect.right *= mScale;
		rect.bottom *= mScale;
	}

	private void addViewInfo(JSONArray infos, View childView, String childId) {
		assert infos != null && childView != null;
		// Invisible views and types SSOControl does not recognise are dropped, so the array holds
		// only fillable candidates.
		if (!isViewVisible(childView))
			return;

		String type = SSOControl.getViewRecordType(childView);
		if (type.equals("unknown"))
			return;

		try {
			JSONObject info = new JSONObject();
			info.put("type", type);

			// "id" holds the numeric resource id as a string, or is empty when the view has none,
			// while "coded_id" is the tree path.
			if (childView.getId() != View.NO_ID) {
				info.put("id", "" + childView.getId());
			} else { // childView没有给ID的话
				info.put("id", "");
			}
			info.put("coded_id", childId);
			info.put("text", SSOControl.getText(childView));

			String position = "";
			Rect rect = getScreenPosition(childView);
			fixRect(rect);
			scaleRect(rect);
			if (rect != null) {

				position = String.format("%d,%d,%d,%d", rect.left, rect.top,
						rect.right, rect.bottom);

			}
			info.put("position", position);

			infos.put(info);
		} catch (Exception e) {
			Log.error(TAG, "get view info fail", e);
		}
	}
}
