// Stand-in for the host platform's finance extension (kd.bos.ext.fi): what happened to a voucher of bills.
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    Create("create"), Delete("delete");

    private final String value;

    VoucherOperation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
