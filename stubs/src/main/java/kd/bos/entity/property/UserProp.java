// Stand-in for the host platform (kd.bos): a reference field to a user.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {

    public UserProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
