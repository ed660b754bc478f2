/*
 * Turns a finger drawn across a 3x3 grid of dots into an ordered list of cells. Touch events pass
 * each point to detect, which hit-tests it and appends a dot not yet taken through addCell;
 * addCell also takes a skipped middle dot and informs the listener. mPattern and mDrawn change
 * together and clearPattern resets both. onDraw reads the same state to draw the lines, a segment
 * to the finger and every dot.
 */
package com.garsadex.activitylock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.garsadex.activity.view.UIHelper;
import com.garsadex.ssl.vpn.common.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 gesture pad. A finger drawn across the dots builds a pattern of cells; lifting it reports
 * the pattern. The grid is the largest centred square that fits the view.
 */
public class LockPatternView extends View {

	public static final class Cell {
		/**
		 * Nine shared instances built once, so Cell.of gives the same object for the same row and
		 * column.
		 */
		private static final Cell[][] CELLS = new Cell[3][3];
		static {
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					CELLS[r][c] = new Cell(r, c);
				}
			}
		}

		private final int mRow;
		private final int mColumn;

		private Cell(int row, int column) {
			mRow = row;
			mColumn = column;
		}

		public static Cell of(int row, int column) {
			// A row or column outside 0..2 throws ArrayIndexOutOfBoundsException.
			return CELLS[row][column];
		}

		public int getRow() {
			return mRow;
		}

		public int getColumn() {
			return mColumn;
		}

		@Override
		public String toString() {
			return "(row=" + mRow + ",col=" + mColumn + ")";
		}
	}

	public enum DisplayMode {
		Correct, Wrong, Animate
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private final List<Cell> mPattern = new ArrayList<Cell>(9);
	/**
	 * Marks each cell already in mPattern, so a dot is taken at most once per gesture.
	 */
	private final boolean[][] mDrawn = new boolean[3][3];
	private DisplayMode mMode = DisplayMode.Correct;
	private boolean mInProgress = false;
	private float mTouchX;
	private float mTouchY;
	private OnPatternListener mListener = null;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LockPatternView(Context context) {
		super(context);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	public void setDisplayMode(DisplayMode mode) {
		mMode = mode;
		invalidate();
	}

	public void clearPattern() {
		mPattern.clear();
		mDrawn[0] = new boolean[3];
		mDrawn[1] = new boolean[3];
		mDrawn[2] = new boolean[3];
		mMode = DisplayMode.Correct;
		mInProgress = false;
		invalidate();
	}

	private float cellSize() {
		// One cell is a third of the shorter side, so the grid stays square: a 600x300 view gives
		// 100.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int column) {
		// The offset centres the grid along the longer side: width 600 and cell 100 give (600 -
		// 300) / 2 = 150, so column 0 is centred at 200.
		return (getWidth() - 3 * cellSize()) / 2 + cellSize() * (column + 0.5f);
	}

	private float centerY(int row) {
		return (getHeight() - 3 * cellSize()) / 2 + cellSize() * (row + 0.5f);
	}

	/**
	 * The cell whose dot lies within a third of a cell of the point, or null.
	 */
	private Cell hitCell(float x, float y) {
		// A third of a cell leaves dead space between dots: with cells of 90 the hit radius is 30.
		float radius = cellSize() / 3;
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				float dx = x - centerX(c);
				float dy = y - centerY(r);
				if (dx * dx + dy * dy <= radius * radius) {
					return Cell.of(r, c);
				}
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		if (!mPattern.isEmpty()) {
			// A straight jump over the middle dot (e.g. A to C) takes that dot too.
			Cell last = mPattern.get(mPattern.size() - 1);
			int dr = cell.getRow() - last.getRow();
			int dc = cell.getColumn() - last.getColumn();
			// Both differences even means a jump of two along a row, column or diagonal: (0,0) to
			// (2,2) takes (1,1), and (0,0) to (0,2) takes (0,1), while (0,0) to (1,2) takes
			// nothing.
			if (dr % 2 == 0 && dc % 2 == 0) {
				int r = last.getRow() + dr / 2;
				int c = last.getColumn() + dc / 2;
				if (!mDrawn[r][c]) {
					// The middle dot is added before the target, so the listener sees cells in
					// finger order.
					addCell(Cell.of(r, c));
				}
			}
		}
		mDrawn[cell.getRow()][cell.getColumn()] = true;
		mPattern.add(cell);
		if (mListener != null) {
			// Listeners get a copy, so later changes to mPattern do not change the list they hold.
			mListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
		}
	}

	private void detect(float x, float y) {
		Cell cell = hitCell(x, y);
		if (cell == null || mDrawn[cell.getRow()][cell.getColumn()]) {
			return;
		}
		// Only the first accepted dot of a gesture starts it, so touches that never hit a dot
		// report nothing.
		if (!mInProgress) {
			mInProgress = true;
			mMode = DisplayMode.Correct;
			if (mListener != null) {
				mListener.onPatternStart();
			}
		}
		addCell(cell);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// onPatternCleared is reported only when a previous pattern was actually wiped.
			boolean hadPattern = !mPattern.isEmpty();
			clearPattern();
			if (hadPattern && mListener != null) {
				mListener.onPatternCleared();
			}
			detect(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Checks the batched points between move events too, so a fast swipe cannot skip a
			// dot.
			for (int i = 0; i < event.getHistorySize(); i++) {
				detect(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			detect(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			// Reported only when at least one dot was taken; the cells stay drawn until the next
			// touch-down.
			if (mInProgress) {
				mInProgress = false;
				if (mListener != null) {
					mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			clearPattern();
			if (mListener != null) {
				mListener.onPatternCleared();
			}
			break;
		default:
			// Other actions, such as extra pointers, are not consumed and cause no redraw.
			return false;
		}
		mTouchX = event.getX();
		mTouchY = event.getY();
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The error colour is used only in Wrong mode; Animate draws like Correct.
		int color = mMode == DisplayMode.Wrong ? Values.colors.PATTERN_LOCK_ERROR
				: Values.colors.PATTERN_LOCK_SUCCESS;

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(UIHelper.dp2px(Values.dimens.PATTERN_LOCK_LINE_WIDTH));
		mPaint.setColor(color);
		for (int i = 1; i < mPattern.size(); i++) {
			Cell a = mPattern.get(i - 1);
			Cell b = mPattern.get(i);
			canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()),
					centerX(b.getColumn()), centerY(b.getRow()), mPaint);
		}
		// The segment to the finger shows only while a gesture is running.
		if (mInProgress && !mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), mTouchX, mTouchY, mPaint);
		}

		mPaint.setStyle(Paint.Style.FILL);
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				if (mDrawn[r][c]) {
					mPaint.setColor(color);
					canvas.drawCircle(centerX(c), centerY(r),
							UIHelper.dp2px(Values.dimens.PATTERN_LOCK_DOT_SIZE_ACTIVATED) / 2f, mPaint);
				} else {
					mPaint.setColor(Values.colors.PATTERN_LOCK_REGULAR);
					canvas.drawCircle(centerX(c), centerY(r),
							UIHelper.dp2px(Values.dimens.PATTERN_LOCK_DOT_SIZE) / 2f, mPaint);
				}
			}
		}
	}
}
