/*
 * Presents a cursor's rows in reverse order by mapping each position p to count - 1 - p on the
 * wrapped cursor. Every move is rebuilt on moveToPosition, and the first, last and bound checks
 * are recomputed from the mapped position.
 */
package cn.soldalix.groups.utils;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * 倒序读取的游标
 */
public final class ReversedCursor extends CursorWrapper {

    public ReversedCursor(Cursor cursor) {
        super(cursor);
        // Parks the wrapped cursor after its last row, which maps to -1, before the first reversed
        // row. For example, with count 3, underlying 3 maps to 3 - 1 - 3 = -1.
        cursor.moveToPosition(cursor.getCount());
    }

    @Override
    public int getPosition() {
        return getCount() - 1 - super.getPosition();
    }

    @Override
    public boolean moveToPosition(int position) {
        return super.moveToPosition(getCount() - 1 - position);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(getPosition() + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        // For example, with 3 rows, from -1 this moves to reversed 0, which is underlying row 2.
        return moveToPosition(getPosition() + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(getPosition() - 1);
    }

    @Override
    public boolean isFirst() {
        return getCount() > 0 && getPosition() == 0;
    }

    @Override
    public boolean isLast() {
        return getCount() > 0 && getPosition() == getCount() - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        // An empty cursor counts as both before first and after last.
        return getCount() == 0 || getPosition() < 0;
    }

    @Override
    public boolean isAfterLast() {
        return getCount() == 0 || getPosition() >= getCount();
    }
}
