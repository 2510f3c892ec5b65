// Stand-in for the shared AR/AP library (kd.fi.arapcommon): the current user's saved filter schemes (entity given: name, schemestr_tag, isdefault, creator).
package kd.fi.arapcommon.filterscheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FilterSchemeHelper {

    static final String FIELDS = "id,name,isdefault,schemestr_tag";

    private final String schemeEntity;

    public FilterSchemeHelper(String schemeEntity) {
        this.schemeEntity = schemeEntity;
    }

    static QFilter mine() {
        return new QFilter("creator", "=", RequestContext.get().getCurrUserId());
    }

    public DynamicObjectCollection getAllSchemes() {
        return QueryServiceHelper.query(schemeEntity, FIELDS, new QFilter[]{mine()}, "id");
    }

    /** The user's default scheme, or null. */
    public DynamicObject getDefaultSchemeStr() {
        QFilter filter = mine();
        filter.and(new QFilter("isdefault", "=", Boolean.TRUE));
        return QueryServiceHelper.queryOne(schemeEntity, FIELDS, new QFilter[]{filter});
    }

    /** The scheme choice (combo "schemes") lists the schemes by name. */
    public void setComboItems(DynamicObjectCollection schemes, IFormView view) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject scheme : schemes) {
            items.add(new ComboItem(new LocaleString(scheme.getString("name")), String.valueOf(scheme.getLong("id"))));
        }
        ComboEdit combo = view.getControl("schemes");
        if (combo != null) {
            combo.setComboItems(items);
        }
    }

    /** A default scheme offers "cancel default", another one "set default". */
    public void setButtonVisible(boolean isDefault, IFormView view) {
        view.setVisible(!isDefault, "setdefault");
        view.setVisible(isDefault, "canceldefault");
    }
}
