// Stand-in for the shared AR/AP library (kd.fi.arapcommon): reply of an invoice detail query: error code ("0000" is success), description and the invoices.
package kd.fi.arapcommon.business.piaozone.info;

import java.util.List;

public class InvoiceDetailRetrunVO {

    private String errcode;
    private String description;
    private List<InvoiceVO> data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<InvoiceVO> getData() {
        return data;
    }

    public void setData(List<InvoiceVO> data) {
        this.data = data;
    }


}
