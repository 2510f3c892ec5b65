// Stand-in for the host platform (kd.bos): the object store's id generator.
package kd.bos.orm;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(IDataEntityType type) {
        return DB.genLongId(type.getName());
    }

    public long genLongId(String entity) {
        return DB.genLongId(entity);
    }
}
