// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the booking date (bookdate) of a bill, which may not fall before the organisation's current period date.
package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;

public class BookDateHelper {

    private static String initEntity(boolean isAr) {
        return isAr ? "ar_init" : "ap_init";
    }

    /** The earliest booking date of the organisation: its current date, else its start date. */
    private static Date minDate(InitHelper init) {
        if (init == null || init.getInit() == null) {
            return null;
        }
        return init.getCurrentDate() != null ? init.getCurrentDate() : init.getStartDate();
    }

    /** The business date, moved up to the earliest booking date when it lies before it. */
    private static Date bookDateFor(Date bizDate, Date min) {
        if (bizDate == null) {
            return min;
        }
        return min != null && bizDate.before(min) ? min : bizDate;
    }

    private static Long orgId(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        return org == null ? null : Long.valueOf(org.getPkValue().toString());
    }

    /** Sets the booking date of every bill from its business date and its organisation. */
    public static void setBookDate(DynamicObject[] bills, boolean isAr) {
        for (DynamicObject bill : bills) {
            Long orgId = orgId(bill);
            if (orgId == null) {
                continue;
            }
            Date min = minDate(new InitHelper(orgId, initEntity(isAr)));
            bill.set("bookdate", bookDateFor(bill.getDate("bizdate"), min));
        }
    }

    /** On save, a bill without a booking date gets one (an opening bill books on its business date). */
    public static void billSavesetBookDate(DynamicObject[] bills, boolean isAr) {
        for (DynamicObject bill : bills) {
            if (bill.getDate("bookdate") != null) {
                continue;
            }
            if (bill.getBoolean("isperiod")) {
                bill.set("bookdate", bill.getDate("bizdate"));
                continue;
            }
            Long orgId = orgId(bill);
            Date min = orgId == null ? null : minDate(new InitHelper(orgId, initEntity(isAr)));
            bill.set("bookdate", bookDateFor(bill.getDate("bizdate"), min));
        }
    }

    /** Sets the form's booking date from the business date and limits its choice. */
    public static void setBookDateAndRange(IFormView view, boolean isAr) {
        IDataModel model = view.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return;
        }
        Date min = minDate(new InitHelper(Long.valueOf(org.getPkValue().toString()), initEntity(isAr)));
        if (!Boolean.TRUE.equals(model.getValue("isperiod"))) {
            model.setValue("bookdate", bookDateFor((Date) model.getValue("bizdate"), min));
        }
        setRange(view, min, model);
    }

    /** Limits the booking date of the form to the organisation's current period onwards. */
    public static void setBookDateRange(IFormView view, boolean isAr) {
        IDataModel model = view.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return;
        }
        setRange(view, minDate(new InitHelper(Long.valueOf(org.getPkValue().toString()), initEntity(isAr))), model);
    }

    private static void setRange(IFormView view, Date min, IDataModel model) {
        if (min == null || Boolean.TRUE.equals(model.getValue("isperiod"))) {
            return;
        }
        DateEdit edit = view.getControl("bookdate");
        if (edit != null) {
            edit.setMinDate(min);
        }
    }

    /** On import: an empty booking date is filled, one before the current period is refused. */
    public static void checkBookDate(IDataModel model, boolean isAr, Map<String, Object> cacheDateMap, InitHelper init) {
        Date min = minDate(init);
        if (init != null && init.getInitId() != null && cacheDateMap != null) {
            cacheDateMap.put(String.valueOf(init.getInitId()), min);
        }
        Date bookDate = (Date) model.getValue("bookdate");
        if (Boolean.TRUE.equals(model.getValue("isperiod"))) {
            return;
        }
        if (bookDate == null) {
            model.setValue("bookdate", bookDateFor((Date) model.getValue("bizdate"), min));
        } else if (min != null && bookDate.before(min)) {
            throw new KDBizException(ResManager.loadKDString("记账日期不能早于组织的当前期间日期。", "BookDateHelper_0", "fi-arapcommon"));
        }
    }
}
