/*
 * Describes one recorded login control: its type string, up to three identifiers (numeric view id,
 * coded id, text) kept in the order they were set, the value to fill in (checked flag, text or
 * index) and a delay. Static helpers sort an Android View into the type strings and read the text
 * it shows. equalView first requires the view's login-time type to equal the stored type, then
 * tries the identifiers in their recorded order and returns true at the first hit, logging the
 * steps it tried.
 */
package com.garsadex.sso;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsadex.ssl.vpn.common.Log;

public class SSOControl {
	private static final String TAG = SSOControl.class.getSimpleName();

	/**
	 * 控件类型
	 */
	public static final String VIEW_TYPE_TEXT = "edittext";
	public static final String VIEW_TYPE_RADIO = "radiobutton";
	public static final String VIEW_TYPE_CHECK = "checkbox";
	public static final String VIEW_TYPE_LIST = "listview";
	public static final String VIEW_TYPE_BUTTON = "button";
	/**
	 * A control stored with this type never matches any view in equalType.
	 */
	public static final String VIEW_TYPE_UNKNOWN = "unknown";

	private String mType;

	/**
	 * Identifiers stay null until their setter runs; mId holds a view id in decimal form, as
	 * compared in equalId.
	 */
	private String mId = null;
	private String mCodedId = null;
	private String mText = null;

	private boolean mCheckedValue = false;
	private String mTextValue = "";
	private int mIndexValue = 0;
	private boolean mValueIsCustom = false;

	/**
	 * Unused slots keep MATCH_TYPE_NONE and equalView skips them.
	 */
	private static final int MATCH_TYPE_NONE = 0;
	private static final int MATCH_TYPE_ID = 1;
	private static final int MATCH_TYPE_CODED_ID = 2;
	private static final int MATCH_TYPE_TEXT = 3;

	/**
	 * Next free slot in mMatchType, from 0 to 3; once it reaches 3, later setId, setCodedId or
	 * setText calls are dropped entirely.
	 */
	private int mMatchTypeOffset = 0;
	/**
	 * 按设置顺序记录匹配的标识种类
	 */
	private int[] mMatchType = new int[3];

	/**
	 * 记录控件属于哪个Activity
	 */
	private String mSSOId;
	/**
	 * 操作当前控件的延迟时间
	 */
	private long mDelay;

	public SSOControl(String ssoId, String type, long delay) {
		mSSOId = ssoId;
		mType = type;
		mDelay = delay;

		// Every slot starts as MATCH_TYPE_NONE so that slots no setter filled are skipped when
		// matching.
		for (int i = 0; i < mMatchType.length; i++) {
			mMatchType[i] = MATCH_TYPE_NONE;
		}
	}

	public void setCheckedValue(boolean value) {
		mCheckedValue = value;
	}

	public boolean getCheckedValue() {
		return mCheckedValue;
	}

	public void setTextValue(String value) {
		// Null and empty input both become "", so getTextValue never returns null.
		if (TextUtils.isEmpty(value)) {
			mTextValue = "";
		} else {
			mTextValue = value;
		}
	}

	public String getTextValue() {
		return mTextValue;
	}

	public void setIndexValue(int value) {
		mIndexValue = value;
	}

	public int getIndexValue() {
		return mIndexValue;
	}

	/**
	 * There is no way to clear this flag once it is set.
	 */
	public void setValueIsCustom() {
		mValueIsCustom = true;
	}

	public boolean valueIsCustom() {
		return mValueIsCustom;
	}

	public void setId(String id) {
		// Each call takes a slot even for a kind already set: calling setId twice records
		// MATCH_TYPE_ID twice, keeps only the later id, and equalView then tries the id twice.
		if (mMatchTypeOffset < mMatchType.length) {
			mMatchType[mMatchTypeOffset++] = MATCH_TYPE_ID;
			mId = id;
		}
	}

	public void setCodedId(String codedId) {
		if (mMatchTypeOffset < mMatchType.length) {
			mMatchType[mMatchTypeOffset++] = MATCH_TYPE_CODED_ID;
			mCodedId = codedId;
		}
	}

	public void setText(String text) {
		if (mMatchTypeOffset < mMatchType.length) {
			mMatchType[mMatchTypeOffset++] = MATCH_TYPE_TEXT;
			mText = text;
		}
	}

	/**
	 * 获取记录数据时的控件类型
	 * 
	 * @param v
	 *            用于判断类型的View
	 * @return View的类型
	 */
	public static String getViewRecordType(View v) {
		// Order matters: RadioButton, CheckBox and EditText are all TextView subclasses and
		// Spinner is a ViewGroup, so each is tested before the broader ViewGroup case; any other
		// non-null View, such as a plain TextView, counts as a button.
		return v == null ? VIEW_TYPE_UNKNOWN : v instanceof RadioButton ? VIEW_TYPE_RADIO
				: v instanceof CheckBox ? VIEW_TYPE_CHECK
						: v instanceof EditText ? VIEW_TYPE_TEXT
								: v instanceof Spinner ? VIEW_TYPE_LIST
										: v instanceof ViewGroup ? VIEW_TYPE_UNKNOWN
												: VIEW_TYPE_BUTTON;
	}

	/**
	 * 获取点击登录时的控件类型
	 * 
	 * @param v
	 *            用于判断类型的View
	 * @return View的类型
	 */
	public static String getViewLoginType(View v) {
		String type = getViewRecordType(v);
		// At login a ViewGroup counts as a button, while null stays unknown because null is never
		// an instance of ViewGroup.
		if (type.equals(VIEW_TYPE_UNKNOWN) && v instanceof ViewGroup) {
			type = VIEW_TYPE_BUTTON;
		}

		return type;
	}

	public static String getText(View v) {
		// The assert runs only when assertions are enabled; otherwise a null view fails every
		// instanceof test and "" is returned.
		assert v != null;

		CharSequence text = null;
		if (v instanceof RadioButton) {
			text = ((RadioButton) v).getText();
		} else if (v instanceof CheckBox) {
			text = ((CheckBox) v).getText();
		} else if (v instanceof EditText) {
			// For an EditText the hint, not the typed content, serves as its text.
			text = ((EditText) v).getHint();
		} else if (v instanceof TextView) {
			text = ((TextView) v).getText();
		}

		// Returns "" instead of null so equalText can call equals directly.
		return text == null ? "" : text.toString();
	}

	public String getType() {
		return mType;
	}

	private boolean equalType(View v) {
		if (mType == VIEW_TYPE_UNKNOWN) {
			return false;
		}

		// Uses the login-time type, so a control recorded as a button also matches a ViewGroup.
		String type = getViewLoginType(v);
		return type.equals(mType);
	}

	private boolean equalId(View v) {
		// Controls without an id and views with View.NO_ID never match by id.
		if (TextUtils.isEmpty(mId) || (v.getId() == View.NO_ID)) {
			return false;
		}

		return (mId.equals("" + v.getId()));
	}

	private boolean equalCodedId(View v, String codedId) {
		// The coded id is supplied by the caller; a null argument simply fails equals.
		if (mCodedId == null) {
			return false;
		}

		return mCodedId.equals(codedId);
	}

	private boolean equalText(View v) {
		if (mText == null) {
			return false;
		}
		String text = getText(v);
		return text.equals(mText);
	}

	/**
	 * stepCount is the 1-based slot that matched: earlier slots are logged as failed and the last
	 * as success, so with slots TEXT then ID and an id hit, stepCount is 2 and the log reads text
	 * fail, then id success.
	 */
	private void logMatchStepForTest(int stepCount) {
		StringBuilder sb = new StringBuilder();
		String lineSeparator = System.getProperty("line.separator", "\n");
		String s = String.format("search %s finish, follow the steps:", this);
		sb.append(s);
		sb.append(lineSeparator);
		for (int i = 0; i < stepCount && i < mMatchType.length; ++i) {
			switch (mMatchType[i]) {
			case MATCH_TYPE_ID:
				if (i != stepCount - 1) {
					s = String.format("search by id:%s fail%s", mId,
							lineSeparator);
				} else {
					s = String.format("search by id:%s success", mId);
				}
				sb.append(s);
				break;
			case MATCH_TYPE_CODED_ID:
				if (i != stepCount - 1) {
					s = String.format("search by coded_id:%s fail%s", mCodedId,
							lineSeparator);
				} else {
					s = String.format("search by coded_id:%s success", mCodedId);
				}
				sb.append(s);
				break;
			case MATCH_TYPE_TEXT:
				if (i != stepCount - 1) {
					s = String.format("search by text:%s fail%s", mText,
							lineSeparator);
				} else {
					s = String.format("search by text:%s success", mText);
				}
				sb.append(s);
				break;
			default:
				break;
			}
		}

		Log.info(TAG, sb.toString());
	}

	/**
	 * 对View与当前SSOControl进行类型及匹配信息的比较，通过多次比较以确认View与SSOControl是否相同
	 * 
	 * @return true表示View为当前SSOControl，否则为false
	 */
	public boolean equalView(View v, String codedId) {
		// Stays false; every match returns early from inside the loop.
		boolean result = false;

		if (equalType(v)) {
			// 比较id,codedid,text，三个都有匹配的机会
			for (int i = 0; i < mMatchType.length; ++i) {
				switch (mMatchType[i]) {
				case MATCH_TYPE_ID:
					if (equalId(v)) {
						logMatchStepForTest(i + 1);
						return true;
					}
					break;
				case MATCH_TYPE_CODED_ID:
					if (equalCodedId(v, codedId)) {
						logMatchStepForTest(i + 1);
						return true;
					}
					break;
				case MATCH_TYPE_TEXT:
					if (equalText(v)) {
						logMatchStepForTest(i + 1);
						return true;
					}
					break;
				default:
					break;
				}
			}
		}

		return result;
	}

	/**
	 * 获取操作该控件时需要延迟的时间
	 * 
	 * @return 延迟时间
	 */
	public long getDelay() {
		return mDelay;
	}

	@Override
	public String toString() {
		// Null fields print as "null"; this string is also the key SSOItem uses to look up custom
		// values.
		return String.format("<%s,%s,%s-%s-%s>", mSSOId, mType, mId, mCodedId,
				mText);
	}
}
