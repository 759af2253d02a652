/*
 * Builds a vertical picker from a platform date picker, a time picker and two buttons, and reports
 * the choice through the listener kept by PickerBase. Callers set the starting value with setDate
 * and may hide the time part with setDateOnly. When OK fires onDatePicked, the value is read back
 * with getDate. The other button asks the listener to hide the picker.
 */
package cn.soldalix.groups.ui.view.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

import cn.jalrovo.gz.zdhp.R;

/**
 * 日期（和时间）选择器，“确定”时通知 onDatePicked，“取消”时 hidePicker
 */
public class DatePicker extends PickerBase implements View.OnClickListener {

    /**
     * Declared with the full platform name because this class is itself called DatePicker.
     */
    private final android.widget.DatePicker datePicker;
    private final TimePicker timePicker;

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        datePicker = new android.widget.DatePicker(context);
        timePicker = new TimePicker(context);
        addView(datePicker);
        addView(timePicker);
        Button ok = new Button(context);
        // Only OK gets an id, and onClick tells the buttons apart by it, so the cancel button
        // falls into the hidePicker branch.
        ok.setId(R.id.ok);
        ok.setText(R.string.ok);
        ok.setOnClickListener(this);
        Button cancel = new Button(context);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(this);
        addView(ok);
        addView(cancel);
    }

    public void setDateOnly(boolean dateOnly) {
        // getDate reads this visibility, so hiding the time picker also drops hour and minute from
        // the result.
        timePicker.setVisibility(dateOnly ? GONE : VISIBLE);
    }

    public void setDate(Date date) {
        Calendar c = Calendar.getInstance();
        // A null date starts the picker at the current time.
        c.setTime(date != null ? date : new Date());
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(c.get(Calendar.MINUTE));
    }

    /** 选定的日期；只选日期时为当天 0 点 */
    public Date getDate() {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field first, so seconds and milliseconds are always 0, and in
        // date-only mode so are hour and minute. For example, the picked day comes back at
        // 00:00:00.000 local time.
        c.clear();
        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        if (timePicker.getVisibility() == VISIBLE) {
            c.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            c.set(Calendar.MINUTE, timePicker.getMinute());
        }
        return c.getTime();
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks do nothing.
        if (getOnPickListener() != null) {
            if (v.getId() == R.id.ok) {
                getOnPickListener().onDatePicked();
            } else {
                getOnPickListener().hidePicker();
            }
        }
    }
}
