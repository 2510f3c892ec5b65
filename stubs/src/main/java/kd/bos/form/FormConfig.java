// Stand-in for the host platform (kd.bos): the configured settings of a form.
package kd.bos.form;

public class FormConfig {

    private ShowType showType = ShowType.Default;
    private String caption;
    private String entityTypeId;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
