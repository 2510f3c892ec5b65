// Stand-in for the host platform (kd.bos): a plug-in of the write-back of pushed bills, registered for the source
// entity (registration.properties writeback.<source entity>). It is told of each change that the rules' write-back
// makes to a field of a source row, before the source bills are saved. Its member is the stand-in's own.
package kd.bos.entity.botp.plugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class WriteBackPlugIn {

    /** The field of the row of the source bill was raised by change (negative: lowered). */
    public abstract void afterWriteBack(DynamicObject bill, DynamicObject row, String field, BigDecimal change);
}
