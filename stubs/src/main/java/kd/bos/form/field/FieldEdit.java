// Stand-in for the host platform (kd.bos): the edit control of a field; it keeps its caption and whether it
// must be filled in.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private LocaleString caption;
    private boolean mustInput;

    public String getFieldKey() {
        return getKey();
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** The caption, or else the field's display name from the metadata. */
    public LocaleString getDisplayName() {
        if (caption != null) {
            return caption;
        }
        IDataEntityProperty p = getProperty();
        return p == null ? null : p.getDisplayName();
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The field's property in the form's entity metadata. */
    public IDataEntityProperty getProperty() {
        if (getModel() == null) {
            return null;
        }
        return getModel().getDataEntity().getDynamicObjectType().findProperty(getKey());
    }
}
