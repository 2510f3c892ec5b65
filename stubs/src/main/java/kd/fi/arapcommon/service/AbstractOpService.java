// Stand-in for the shared AR/AP library (kd.fi.arapcommon): base of a service run on objects of an entity (for
// example closing or reopening the initial period): execute loads each object with the fields of getSelector,
// checks it (validate, which throws to refuse) and works on it (process).
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractOpService {

    /** Fields of the object the service needs. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void validate(DynamicObject info) throws KDException {
        if (info == null) {
            throw new KDBizException("No data.");
        }
    }

    public void process(DynamicObject info) {
    }

    /** Runs the service on the objects; the messages of the refused ones are returned (empty: all done). */
    public List<String> execute(String entity, Object[] pks) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        fields.addAll(getSelector());
        List<String> errors = new ArrayList<>();
        for (DynamicObject info : BusinessDataServiceHelper.load(entity, String.join(",", fields),
                new QFilter[]{new QFilter("id", "in", java.util.Arrays.asList(pks))})) {
            try {
                validate(info);
                process(info);
            } catch (KDException e) {
                errors.add(e.getMessage());
            }
        }
        return errors;
    }
}
