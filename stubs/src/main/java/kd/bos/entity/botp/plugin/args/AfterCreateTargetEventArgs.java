// Stand-in for the host platform (kd.bos): after a push created its target bills; each target carries its
// source rows under "ConvertSource".
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterCreateTargetEventArgs {

    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, IDataEntityProperty> fldProperties;

    public AfterCreateTargetEventArgs(ExtendedDataEntitySet targetExtDataEntitySet,
            Map<String, IDataEntityProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    /** The source fields read, by field key. */
    public Map<String, IDataEntityProperty> getFldProperties() {
        return fldProperties;
    }
}
