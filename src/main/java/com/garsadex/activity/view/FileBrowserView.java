/*
 * Builds a vertical panel with a title bar and a list that lets the user walk a directory tree and
 * pick a file ending in .p12 or .pfx. The constructor builds the bar (back button, centred path
 * title, invisible mirror button) and a ListView backed by the inner adapter. Item clicks go to
 * doItemClickEvent, which either re-lists another directory through the adapter and retitles the
 * bar, or hands a chosen file to the OnBrowserListener. The adapter holds the current directory
 * and whether it is the root. Below the root, row 0 is a ".." entry leading to the parent, and
 * every other row is shifted down by one.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.ssl.vpn.common.Values;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;

public class FileBrowserView extends LinearLayout {
	private OnBrowserListener mListenter = null;
	private TextView mTitileBar = null;
	private ListView mListView = null;
	/**
	 * The directory the browser starts at; once it is listed again, the ".." row is hidden, so
	 * "..", followed from below, stops here.
	 */
	private File mRootFile = null;

	public FileBrowserView(Context context, File rootFile) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Values.colors.COMMON_BG_COLOR);
		mRootFile = rootFile;
		LinearLayout titleBar = new LinearLayout(context);
		this.addView(titleBar);
		titleBar.setOrientation(HORIZONTAL);
		titleBar.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		titleBar.setBackgroundColor(Values.colors.CERTMANAGER_TITLE_BG);
		TextButton mBack = new TextButton(context, Values.strings.CERT_BACK_TEXT);
		titleBar.addView(mBack);
		UIHelper.formatTextView(mBack, false);
		mBack.setPadding(0, mBack.getPaddingTop(), mBack.getPaddingRight(),
				mBack.getPaddingBottom());
		BitmapDrawable arrowDrawable = null;

		try {
			// A failed icon load is swallowed, leaving arrowDrawable null; the back button then
			// shows text only, and the mirror button below also gets no icon.
			Bitmap bmp = decodeAsset(context, "es_back48.png");
			arrowDrawable = new BitmapDrawable(bmp);
			int arrowSize = UIHelper.dp2px(28);
			arrowDrawable.setBounds(0, 0, arrowSize, arrowSize);
			mBack.setCompoundDrawables(arrowDrawable, null, null, null);
		} catch (Exception e) {
		}

		// Back is only reported to the listener; the view itself does not change directory, and
		// with no listener the tap does nothing.
		mBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mListenter != null)
					mListenter.onFileBrowserBack();
			}
		});

		// Two invisible weight-1 fillers either side of the title, plus an invisible copy of the
		// back button on the right, balance the visible back button's width so the title stays
		// centred.
		TextView paddingView = new TextView(context);
		titleBar.addView(paddingView);

		paddingView.setLayoutParams(new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));
		paddingView.setVisibility(View.INVISIBLE);

		mTitileBar = new TextView(context, null,
				android.R.attr.buttonStyle);
		titleBar.addView(mTitileBar);
		UIHelper.formatTextView(mTitileBar, false);
		mTitileBar.setTextColor(android.graphics.Color.BLACK);
		mTitileBar.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		// Long paths are cut at the start, so the deepest folder name stays visible.
		mTitileBar.setEllipsize(TextUtils.TruncateAt.START);
		mTitileBar.setMaxEms(10);
		mTitileBar.setSingleLine();
		setTitleText(rootFile);
		TextView paddingView1 = new TextView(context);
		titleBar.addView(paddingView1);
		paddingView1.setLayoutParams(new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));
		paddingView1.setVisibility(View.INVISIBLE);
		TextButton mPaddingBtn = new TextButton(context,
				Values.strings.CERT_BACK_TEXT);
		titleBar.addView(mPaddingBtn);
		mPaddingBtn.setVisibility(View.INVISIBLE);
		UIHelper.formatTextView(mPaddingBtn, false);
		// Padding is copied from mBack so both ends of the bar measure the same.
		mPaddingBtn.setPadding(0, mBack.getPaddingTop(),
				mBack.getPaddingRight(), mBack.getPaddingBottom());
		mPaddingBtn.setCompoundDrawables(arrowDrawable, null, null, null);
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				doItemClickEvent(position);
			}
		};
		// The adapter starts at the root, with no ".." row.
		FileListAdapter adpter = new FileListAdapter(context, rootFile);
		LinearLayout.LayoutParams layoutListViewParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mListView = new ListView(context);
		mListView.setDivider(new ColorDrawable(Values.colors.COMMON_DIVIDER_COLOR));
		mListView.setDividerHeight(1);
		mListView.setAdapter(adpter);
		mListView.setOnItemClickListener(listener);
		this.addView(mListView, layoutListViewParams);

	}

	public void setOnBrowserListener(OnBrowserListener listener) {
		mListenter = listener;
	}

	/**
	 * Re-lists baseFile; the ".." row is dropped only when baseFile equals the root. baseFile must
	 * be non-null.
	 */
	public void updateFile(File baseFile) {
		FileListAdapter adpter = (FileListAdapter) mListView.getAdapter();
		adpter.update(baseFile, baseFile.equals(mRootFile));
		setTitleText(baseFile);
	}

	private void doItemClickEvent(int position) {
		FileListAdapter adpter = (FileListAdapter) mListView.getAdapter();
		File file = (File) adpter.getItem(position);
		// At the root, row 0 is a real child and never the root itself, so this match can only be
		// the ".." row one level below the root; the root is then listed without "..".
		if (file.equals(mRootFile) && position == 0) {
			adpter.update(file, true);
			setTitleText(file);
		} else {
			// Any other directory, including a ".." parent further down, is listed with a ".."
			// row; a plain file goes to the listener and leaves the list unchanged.
			if (file.isDirectory()) {
				adpter.update(file, false);
				setTitleText(file);
			} else {
				if (mListenter != null) {
					mListenter.onSelectItem(file);
				}
			}
		}
	}

	/**
	 * Maps list positions to files: below the root, position 0 is the parent and position n is
	 * mFiles[n-1]. For example, 3 children outside the root give 4 rows, and row 2 shows
	 * mFiles[1].
	 */
	private class FileListAdapter extends BaseAdapter {
		private File mBasePath;
		private boolean mIsRoot;
		private Context mContext;
		private Bitmap mLastDirBitmap = null;
		private Bitmap mFileBitmap = null;
		private Bitmap mDirBitmap = null;

		public FileListAdapter(Context context, File rootFile) {
			this.mContext = context;
			update(rootFile, true);
		}

		public void update(File basePath, boolean isRoot) {
			mBasePath = basePath;
			mIsRoot = isRoot;
			// listFiles returns null when the path is not a directory or cannot be read; the list
			// is then emptied rather than keeping old entries.
			mFiles = basePath.listFiles(mFilter);
			if (mFiles == null)
				mFiles = new File[0];
			notifyDataSetChanged();
		}

		/**
		 * Each icon is decoded from assets on first need and cached; if decoding fails the cache
		 * stays null, so the next call tries again and the row shows no image meanwhile.
		 */
		private Bitmap getBitmap(int position) {
			Bitmap result = null;
			if (position <= 0 && !mIsRoot) {
				if (mLastDirBitmap == null) {
					try {
						mLastDirBitmap = decodeAsset(mContext, "es_upper48.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				result = mLastDirBitmap;
			} else {
				// Skips the ".." row when present, matching getItem and getFileName.
				int i = (mIsRoot ? position : position - 1);
				if (mFiles[i].isDirectory()) {
					if (mDirBitmap == null) {
						try {
							mDirBitmap = decodeAsset(mContext, "es_folder48.png");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					result = mDirBitmap;
				} else {
					if (mFileBitmap == null) {
						try {
							mFileBitmap = decodeAsset(mContext, "es_cert48.png");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					result = mFileBitmap;
				}
			}
			return result;
		}

		private String getFileName(int position) {
			String result;
			if (position <= 0 && !mIsRoot) {
				result = new String("..");
			} else {
				int i = (mIsRoot ? position : position - 1);
				result = mFiles[i].getName();
			}
			return result;
		}

		@Override
		public int getCount() {
			int count = mFiles.length;
			if (!mIsRoot)
				count++;
			return count;
		}

		@Override
		public Object getItem(int position) {
			Object result;
			if (position <= 0 && !mIsRoot) {
				// For ".." this returns the parent of the current directory, which
				// doItemClickEvent then lists.
				result = mBasePath.getParentFile();
			} else {
				int i = (mIsRoot ? position : position - 1);
				result = mFiles[i];
			}
			return result;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileItem item;
			// Recycled rows are reused as they are; every call sets the row's icon and text
			// through updateView, so a reused row shows its new entry.
			if (convertView != null) {
				item = (FileItem) convertView;
			} else {
				item = new FileItem(mContext, (File) getItem(position));
				item.setOrientation(LinearLayout.HORIZONTAL);
			}
			Bitmap bitmap = getBitmap(position);

			String filename = getFileName(position);
			item.updateView(bitmap, filename);
			return item;
		}

		private class FileItem extends LinearLayout {
			private ImageView mImageView;
			private TextView mTextView;

			public FileItem(Context context, File file) {
				super(context);
				this.setOrientation(LinearLayout.HORIZONTAL);
				this.setGravity(Gravity.CENTER_VERTICAL);
				// Blocking descendant focus keeps the whole row as the ListView's click target.
				this.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
				mImageView = new ImageView(context);
				int padding = UIHelper.dp2px(8);
				mImageView.setPadding(padding, 0, 0, 0);
				this.addView(mImageView);
				mTextView = new TextView(context, null,
						android.R.attr.buttonStyle);
				mTextView.setBackgroundDrawable(new ColorDrawable(
						android.graphics.Color.TRANSPARENT));
				UIHelper.formatTextView(mTextView, true);

				// TextView 不处理点击，这样点击会传递到父容器去处理
				mTextView.setClickable(false);
				this.addView(mTextView);
			}

			public void updateView(Bitmap bitmap, String text) {
				mImageView.setImageBitmap(bitmap);
				mTextView.setText(text);
			}
		}

		private File[] mFiles;
		/**
		 * Keeps directories whose name does not start with "." and any entry whose lower-cased
		 * name ends in .p12 or .pfx. A hidden directory falls to the name test, so ".certs" is
		 * dropped but ".a.p12" is kept.
		 */
		private FileFilter mFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				boolean result = false;
				if (pathname.isDirectory() && !pathname.getName().startsWith(".")) {
					result = true;
				} else {
					String filename = pathname.getName().toLowerCase();
					result = filename.endsWith(".p12") || filename.endsWith(".pfx");
				}
				return result;
			}
		};
	}

	/**
	 * Opens a named asset, decodes it and closes the stream even if decoding throws; an
	 * IOException from open reaches the caller.
	 */
	private static Bitmap decodeAsset(Context context, String name) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Shows the full absolute path.
	 */
	private void setTitleText(File file) {
		String filename = file.getAbsolutePath();
		mTitileBar.setText(filename);
	}

	/**
	 * Callbacks to the host: the back button was pressed, or a non-directory entry was picked.
	 */
	public interface OnBrowserListener {
		void onFileBrowserBack();

		void onSelectItem(File file);
	}
}
