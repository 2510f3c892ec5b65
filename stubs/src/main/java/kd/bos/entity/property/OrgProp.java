// Stand-in for the host platform (kd.bos): a reference field to an organisation.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    public OrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
