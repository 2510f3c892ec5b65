// Stand-in for the host platform (kd.bos): the edit control of a date field; it keeps the earliest and
// latest date the user may pick; a date outside them is refused with a message (refusal), as the host's control does.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateEdit extends FieldEdit {

    private Date minDate;
    private Date maxDate;

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    /** Why the control refuses the date (compared by day), or null when it lies within the minimum and maximum. */
    public String refusal(Date date) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        if (minDate != null && day.format(date).compareTo(day.format(minDate)) < 0) {
            return "日期不能早于" + day.format(minDate);
        }
        if (maxDate != null && day.format(date).compareTo(day.format(maxDate)) > 0) {
            return "日期不能晚于" + day.format(maxDate);
        }
        return null;
    }
}
