// Stand-in for the host platform (kd.bos): one message of an operation, about one bill.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateInfo implements IOperateInfo {

    private Object pkValue;
    private String message;
    private String title;
    private ErrorLevel errorLevel = ErrorLevel.Error;
    private int rowIndex;
    private int dataEntityIndex = -1;

    public OperateInfo() {
    }

    public OperateInfo(Object pkValue, String message, ErrorLevel errorLevel) {
        this.pkValue = pkValue;
        this.message = message;
        this.errorLevel = errorLevel;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getLevel() {
        return errorLevel == null ? null : errorLevel.name();
    }

    @Override
    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    @Override
    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /** The position of the bill among those the validator was given; -1 when the message is about none. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public String toString() {
        return message;
    }
}
