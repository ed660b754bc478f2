/*
 * Converts between lock-pattern cells and strings of letters A to I, assigned row by row over the
 * 3x3 grid, so a pattern can be stored and compared as text.
 */
package com.garsadex.activitylock.view;

import java.util.ArrayList;
import java.util.List;

/**
 * 工具类, Cell对象和A-I字符串之间的转换
 */
public class LockPatternUtils {
	private static final char[][] MAP = { 
		{ 'A', 'B', 'C' },
		{ 'D', 'E', 'F' }, 
		{ 'G', 'H', 'I' } };
	
	public static String patternToString(List<LockPatternView.Cell> pattern) {
		StringBuilder sb = new StringBuilder(9);
		for (LockPatternView.Cell cell : pattern) {
			// Each cell adds one letter. For example, cells (0,0), (1,1), (2,2) give "AEI".
			sb.append(MAP[cell.getRow()][cell.getColumn()]);
		}
		return sb.toString();
	}
	
	public static List<LockPatternView.Cell> stringToPattern(String string) {
		List<LockPatternView.Cell> pattern = new ArrayList<LockPatternView.Cell>(9);
		for (int i = 0; i < string.length(); i++) {
			int row = (string.charAt(i) - 'A') / 3;
			int col = (string.charAt(i) - 'A') % 3;
			if (row < 0 || row > 2 || col < 0 || col > 2) {
				return null;
			}
			pattern.add(LockPatternView.Cell.of(row, col));
		}
		return pattern;
	}
}
