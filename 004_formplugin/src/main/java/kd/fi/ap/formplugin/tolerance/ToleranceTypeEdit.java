/*
 * Edits a tolerance type that pairs a controller entity and one of its decimal fields with a
 * contraster entity and one of its decimal fields. The two field dropdowns are rebuilt from entity
 * metadata when data is bound and whenever either entity changes, and picking a field copies its
 * caption into a matching name field. Before saving, the code checks that all four values are set,
 * that both fields still exist, that they have the same property class, and that no other record
 * has the same combination. A successful save closes the form, and a record already used by a
 * tolerance scheme has its key fields locked on load.
 */
package kd.fi.ap.formplugin.tolerance;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 容差类型编辑插件
 */
public class ToleranceTypeEdit extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Combo items are not part of the record data, so they are rebuilt from the stored entity
        // references here; this gives the saved field keys options to display.
        setContrastFieldValues("controller", "controlitem");
        setContrastFieldValues("contraster", "contrastitem");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        switch (key) {
            case "controller":
                // The old field key belonged to the previous entity, so after rebuilding the
                // options the selected item is cleared.
                setContrastFieldValues(key, "controlitem");
                model.setValue("controlitem", null);
                break;
            case "contraster":
                setContrastFieldValues(key, "contrastitem");
                model.setValue("contrastitem", null);
                break;
            case "controlitem":
                setConFiledName("controller", key, "controlitemname");
                break;
            case "contrastitem":
                setConFiledName("contraster", key, "contrastitemname");
                break;
        }
    }

    /**
     * Loads the filter fields of the entity whose id is held in billFormField. It then writes the
     * caption of the first field whose name equals the selected item key into itemNameKey. If the
     * entity is empty or no field matches, the name field keeps its previous value.
     */
    private void setConFiledName(String billFormField, String itemKey, String itemNameKey) {
        DynamicObject controller = (DynamicObject) this.getModel().getValue(billFormField);
        String controlitem = (String) this.getModel().getValue(itemKey);
        if (controller != null) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(controller.getString("id"));
            List<FilterField> filterFields = EntityTypeUtil.getInstance().getFilterFields(entityType);
            for (FilterField field : filterFields) {
                String fieldName = field.getFieldName();
                if (fieldName.equals(controlitem)) {
                    this.getModel().setValue(itemNameKey, field.getCaption());
                    break;
                }
            }
        }
    }


    /**
     * Fills the billItemKey dropdown with the decimal-typed filter fields of the entity chosen in
     * billFormField, using each field's caption as the label and its field name as the value. When
     * no entity is chosen, it returns early and leaves the existing options in place.
     */
    public void setContrastFieldValues(String billFormField, String billItemKey) {
        if (StringUtils.isBlank(this.getBillEntityNumber(billFormField))) {
            return;
        }
        List<ComboItem> billItems = new ArrayList<>(10);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.getBillEntityNumber(billFormField));
        List<FilterField> filterFields = EntityTypeUtil.getInstance().getFilterFields(entityType);
        for (FilterField field : filterFields) {
            IDataEntityProperty fieldProp = field.getFieldProp();
            if (fieldProp instanceof DecimalProp) {
                String fieldName = field.getFieldName();
                // Filter fields that the main entity type cannot resolve by name are skipped, so
                // every option offered can also pass the findProperty check done on save.
                if (entityType.findProperty(fieldName) == null) {
                    continue;
                }
                LocaleString caption = field.getCaption();
                ComboItem item = new ComboItem(caption, fieldName);
                billItems.add(item);
            }
        }
        ComboEdit amtFieldCombo = this.getControl(billItemKey);
        amtFieldCombo.setComboItems(billItems);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        //值检查，保存前
        //管控项与对比项的字段类型需一致，并查询是否存在相同配置
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String key = operate.getOperateKey();
        // Only the save operation is validated; other operations go through untouched.
        if ("save".equals(key)) {
            // 管控方
            DynamicObject controller = (DynamicObject) this.getModel().getValue("controller");
            String controllerPk = controller == null ? null : controller.getString("id");
            // 管控项
            String controlItem = (String) this.getModel().getValue("controlitem");
            // 对比方
            DynamicObject contraster = (DynamicObject) this.getModel().getValue("contraster");
            String contrasterPk = contraster == null ? null : contraster.getString("id");
            // 对比项
            String contrastItem = (String) this.getModel().getValue("contrastitem");
            // A missing entity or a blank field key fails early, because the metadata lookups
            // below need all four values.
            if (controller == null || contraster == null || StringUtils.isBlank(controlItem) || StringUtils.isBlank(contrastItem)) {
                showMissingItemError(e);
                return;
            }

            //对比的属性类型
            MainEntityType controllerType = EntityMetadataCache.getDataEntityType(controllerPk);
            MainEntityType contrasterType = EntityMetadataCache.getDataEntityType(contrasterPk);
            // A stored field key may no longer exist in the entity metadata, so a null lookup is
            // treated the same as a missing selection.
            IDataEntityProperty controllerProp = controllerType.findProperty(controlItem);
            IDataEntityProperty contrasterProp = contrasterType.findProperty(contrastItem);
            if (controllerProp == null || contrasterProp == null) {
                showMissingItemError(e);
                return;
            }

            // Compares the exact runtime property classes, so a subclass and its parent class
            // count as a mismatch even if both hold decimals.
            if (controllerProp.getClass() != contrasterProp.getClass()) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。管控项与对比项的字段类型不一致，" +
                        "请修改。", "ToleranceTypeEdit_0", "fi-ap-formplugin")
                );
                e.setCancel(true);
                return;
            }

            // The "!=" filter on this id leaves out the record being edited, so re-saving an
            // existing record does not clash with itself.
            Long id = (Long) this.getModel().getValue("id");
            //判断是否存在管控方、管控项、对比方、对比项相同的组合
            boolean existsSameType = QueryServiceHelper.exists("ap_tolerancetype",
                    new QFilter[]{new QFilter("controller", "=", controllerPk),
                            new QFilter("contraster", "=", contrasterPk),
                            new QFilter("controlitem", "=", controlItem),
                            new QFilter("contrastitem", "=", contrastItem),
                            new QFilter("id", "!=", id)
                    });
            if (existsSameType) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。存在相同的管控方、管控项、对比方、对比项的组合，请检查。",
                        "ToleranceTypeEdit_1", "fi-ap-formplugin"));
                e.setCancel(true);
            }
        }
    }

    /**
     * Shared by both missing-value checks; it cancels the save so nothing is written.
     */
    private void showMissingItemError(BeforeDoOperationEventArgs e) {
        this.getView().showErrorNotification(ResManager.loadKDString("保存失败。请选择管控方、管控项、对比方和对比项。",
                "ToleranceTypeEdit_2", "fi-ap-formplugin"));
        e.setCancel(true);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        // The form closes only after a successful save; a failed save leaves it open so the user
        // can correct the input.
        if ("save".equals(operateKey)) {
            OperationResult operationResult = e.getOperationResult();
            if (operationResult.isSuccess()) {
                this.getView().close();
            }
        }
    }

    /**
     * Returns the entity reference's primary key as a string, which is passed to the metadata
     * cache as the entity number. It returns an empty string when the field is empty, which
     * callers treat as "not chosen".
     */
    public String getBillEntityNumber(String fieldKey) {
        String billEntityNumber = "";
        DynamicObject billEntityObj = (DynamicObject) this.getModel().getValue(fieldKey);
        if (billEntityObj == null) {
            return billEntityNumber;
        }
        billEntityNumber = String.valueOf(billEntityObj.getPkValue());
        return billEntityNumber;
    }


    @Override
    public void afterLoadData(EventObject e) {
        //查询是否被容差方案引用
        Object id = this.getModel().getValue("id");
        // Loads any tolerance scheme whose entry references this type. If one is found, the
        // number, name and the four pairing fields are disabled so a type in use cannot be
        // redefined; other fields stay editable.
        if (id != null) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle("ap_tolerancescheme", "id",
                    new QFilter[]{new QFilter("entry.e_tolerancetypeid.id", "=", id)});
            if (scheme != null) {
                this.getView().setEnable(false, "number", "name", "controller", "contraster", "controlitem", "contrastitem");
            }
        }
    }
}
