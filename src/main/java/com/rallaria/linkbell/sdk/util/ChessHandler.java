package com.rallaria.linkbell.sdk.util;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The board behind the detection-zone grid (columns x rows). It remembers the selected cells and,
 * for a drag that skipped cells, gives the cells between the newest selected cell and the one
 * selected just before it in the same touch (within STROKE_MS) when both lie in one row or one
 * column.
 */
public class ChessHandler {
    private static final long STROKE_MS = 500;
    private final int mColumns;
    private final int mRows;
    private final boolean[][] mBoard;
    private Item mLast;
    private Item mPrevious;
    private long mLastTime;

    public ChessHandler(int columns, int rows) {
        mColumns = columns;
        mRows = rows;
        mBoard = new boolean[columns][rows];
    }

    public void selectPosition(int x, int y) {
        if (x < 0 || y < 0 || x >= mColumns || y >= mRows) {
            return;
        }
        mBoard[x][y] = true;
        long now = SystemClock.uptimeMillis();
        mPrevious = now - mLastTime <= STROKE_MS ? mLast : null;
        mLast = new Item(x, y);
        mLastTime = now;
    }

    /** A finger went down: its first cell stands alone, with no cells derived back to the last. */
    public void startStroke() {
        mLast = null;
    }

    /** Erases one cell; no cells are derived across it afterwards. */
    public void onSelectPosition(int x, int y) {
        if (x < 0 || y < 0 || x >= mColumns || y >= mRows) {
            return;
        }
        mBoard[x][y] = false;
        mLast = null;
        mPrevious = null;
    }

    /** The unselected cells between the last two selections on one row or column, now selected too. */
    public List<Item> calculateSelectList() {
        List<Item> list = new ArrayList<>();
        if (mLast == null || mPrevious == null) {
            return list;
        }
        int dx = Integer.signum(mLast.x - mPrevious.x);
        int dy = Integer.signum(mLast.y - mPrevious.y);
        if (dx != 0 && dy != 0) {
            return list;
        }
        for (int x = mPrevious.x + dx, y = mPrevious.y + dy; x != mLast.x || y != mLast.y; x += dx, y += dy) {
            mBoard[x][y] = true;
            list.add(new Item(x, y));
        }
        return list;
    }

    public void clear() {
        for (boolean[] column : mBoard) {
            Arrays.fill(column, false);
        }
        mLast = null;
        mPrevious = null;
    }

    public static class Item {
        private final int x;
        private final int y;

        Item(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getPositionX() {
            return x;
        }

        public int getPositionY() {
            return y;
        }
    }
}
