// Stand-in for the shared AR/AP library (kd.fi.arapcommon): gives back amounts to an entry of a bill when a bill
// made from it is deleted (the fields it needs, and the write-back).
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public interface EntryDisposer {

    Collection<String> getSelectors();

    void deleteDispose(DynamicObject bill, BigDecimal amount);
}
