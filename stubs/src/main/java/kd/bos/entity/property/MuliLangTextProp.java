// Stand-in for the host platform (kd.bos): a multi-language text field; its value is a LocaleString (a text set or
// loaded as a plain string is taken as the text of the current language).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {

    public MuliLangTextProp(String name) {
        super(name, LocaleString.class, null);
    }
}
