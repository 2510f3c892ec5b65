// Stand-in for the host platform (kd.bos): one message of an operation, about one bill.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();

    String getTitle();

    String getLevel();

    ErrorLevel getErrorLevel();

    int getRowIndex();
}
