/*
 * Moves an invoice's seller and buyer details between the bill's data model, plain maps and the
 * seller and buyer cards on the form. initSellerParamMap and initBuyerParamMap copy the model
 * fields into a map, storing the linked seller or buyer object as its primary key. setSellerInfo
 * and setBuyerInfo write such a map back into the model and then call the matching label method.
 * That method either shows the "add" panel when the name is empty or fills six labels and shows
 * the info panel. fillBuyerInfo writes buyer fields from an org object into the model but does not
 * refresh the card; the labels change only when setBuyerLabel runs afterwards.
 */
package kd.fi.ap.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 发票卡片控件工具类，维护销方、买方信息及其卡片显示
 */
public class InvoiceCardHelper {

    /**
     * Container keys switched in pairs: for each side, the label methods show exactly one of the
     * add panel and the info panel and hide the other.
     */
    private static final String ADDS = "flex_addseller";
    private static final String SINFO = "flex_sellerinfo";
    private static final String ADDB = "flex_addbuyer";
    private static final String BINFO = "flex_buyerinfo";

    /**
     * 初始化销方信息数据
     */
    public static Map<String, Object> initSellerParamMap(IDataModel model) {
        Map<String, Object> map = new HashMap<>();
        // The reference field yields a DynamicObject or null; only its primary key goes into the
        // map, and setSellerInfo writes that key back into the same field.
        Object asstact = model.getValue("asstact");
        if (asstact != null) {
            DynamicObject obj = (DynamicObject) asstact;
            asstact = obj.getPkValue();
        }
        map.put("asstactname", model.getValue("asstactname"));
        map.put("asstact", asstact);
        map.put("asstacttype", model.getValue("asstacttype"));
        map.put("sellertin", model.getValue("sellertin"));
        map.put("selleraddr", model.getValue("selleraddr"));
        map.put("sellertel", model.getValue("sellertel"));
        map.put("sellerbank", model.getValue("sellerbank"));
        map.put("selleracct", model.getValue("selleracct"));
        return map;
    }

    /**
     * 设置销方信息并显示
     */
    public static void setSellerInfo(AbstractBillPlugIn form, Map<String, Object> map) {
        IDataModel model = form.getView().getModel();
        model.setValue("asstacttype", map.get("asstacttype"));
        model.setValue("asstactname", map.get("asstactname"));
        // receivablessupp is written only when a seller key is present, so clearing the seller
        // leaves its previous value in place.
        if (!ObjectUtils.isEmpty(map.get("asstact"))) {
            model.setValue("receivablessupp", map.get("asstact"));
        }
        model.setValue("asstact", map.get("asstact"));
        model.setValue("sellertin", map.get("sellertin"));
        model.setValue("selleraddr", map.get("selleraddr"));
        model.setValue("sellertel", map.get("sellertel"));
        model.setValue("sellerbank", map.get("sellerbank"));
        model.setValue("selleracct", map.get("selleracct"));
        //设置销方文本显示
        setSellerLabel(form);
    }

    /**
     * 设置销方卡片文本
     */
    public static void setSellerLabel(AbstractBillPlugIn form) {
        IDataModel model = form.getView().getModel();
        // Only the seller name decides which panel is shown; the other seller fields are not
        // checked here.
        if (EmptyUtils.isEmpty(model.getValue("asstactname"))) {
            //销方名称为空，显示添选销方卡片
            form.getView().setVisible(true, new String[]{ADDS});
            form.getView().setVisible(false, new String[]{SINFO});
        } else {
            Label sellerv = (Label) form.getControl("sellerv");
            // Each label takes toString of its model value, so on this branch all six seller
            // fields must be non-null or a NullPointerException is thrown.
            sellerv.setText(model.getValue("asstactname").toString());
            Label stin = (Label) form.getControl("stin");
            stin.setText(model.getValue("sellertin").toString());
            Label saddr = (Label) form.getControl("saddr");
            saddr.setText(model.getValue("selleraddr").toString());
            Label stel = (Label) form.getControl("stel");
            stel.setText(model.getValue("sellertel").toString());
            Label sbank = (Label) form.getControl("sbank");
            sbank.setText(model.getValue("sellerbank").toString());
            Label sacct = (Label) form.getControl("sacct");
            sacct.setText(model.getValue("selleracct").toString());
            //隐藏添选销方卡片，显示销方卡片
            form.getView().setVisible(false, new String[]{ADDS});
            form.getView().setVisible(true, new String[]{SINFO});
        }
    }

    /**
     * 将买方信息赋值给字段
     */
    public static void fillBuyerInfo(IDataModel model, DynamicObject org) {
        // org must be non-null; the buyer reference is set from its primary key, not from the
        // object itself.
        model.setValue("buyer", org.getPkValue());
        // The buyer name falls back to the org's name when ffirmname is empty; for example,
        // ffirmname "" and name "East Branch" give buyername "East Branch".
        if (StringUtils.isEmpty(org.getString("ffirmname"))) {
            model.setValue("buyername", org.getString("name"));
        } else {
            model.setValue("buyername", org.getString("ffirmname"));
        }
        // The tax number, phone and account are copied as raw values with get, while the other
        // fields are read with getString.
        model.setValue("buyertin", org.get("ftaxregnum"));
        model.setValue("buyeraddr", org.getString("faddress"));
        model.setValue("buyertel", org.get("phone"));
        model.setValue("buyerbank", org.getString("depositbank"));
        model.setValue("buyeracct", org.get("bankaccount"));
    }

    /**
     * 初始化买方信息数据
     */
    public static Map<String, Object> initBuyerParamMap(IDataModel model) {
        Map<String, Object> map = new HashMap<>();

        // As on the seller side, the buyer reference is reduced to its primary key, or stays null
        // when no buyer is set.
        Object buyer = model.getValue("buyer");
        if (buyer != null) {
            DynamicObject obj = (DynamicObject) buyer;
            buyer = obj.getPkValue();
        }

        map.put("buyer", buyer);
        map.put("buyername", model.getValue("buyername"));
        map.put("buyertin", model.getValue("buyertin"));
        map.put("buyeraddr", model.getValue("buyeraddr"));
        map.put("buyertel", model.getValue("buyertel"));
        map.put("buyerbank", model.getValue("buyerbank"));
        map.put("buyeracct", model.getValue("buyeracct"));
        return map;
    }

    /**
     * 设置买方信息并显示
     */
    public static void setBuyerInfo(AbstractBillPlugIn form, Map<String, Object> map) {
        IDataModel model = form.getView().getModel();
        model.setValue("buyer", map.get("buyer"));
        model.setValue("buyername", map.get("buyername"));
        model.setValue("buyertin", map.get("buyertin"));
        model.setValue("buyeraddr", map.get("buyeraddr"));
        model.setValue("buyertel", map.get("buyertel"));
        model.setValue("buyerbank", map.get("buyerbank"));
        model.setValue("buyeracct", map.get("buyeracct"));
        //设置买方文本显示
        setBuyerLabel(form);
    }

    /**
     * 设置买方卡片文本
     */
    public static void setBuyerLabel(AbstractBillPlugIn form) {
        IDataModel model = form.getView().getModel();
        // Unlike the seller check, a whitespace-only buyer name such as "  " counts as empty and
        // shows the add panel.
        if (model.getValue("buyername") == null || "".equals(model.getValue("buyername").toString().trim())) {
            // 买方名称为空，显示添选买方卡片
            form.getView().setVisible(true, new String[]{ADDB});
            form.getView().setVisible(false, new String[]{BINFO});
        } else {
            // 买方名称不为空
            Label bname = (Label) form.getControl("bname");
            // As for the seller, every buyer field used below must be non-null here, because each
            // is turned into text with toString.
            bname.setText(model.getValue("buyername").toString());
            Label btin = (Label) form.getControl("btin");
            btin.setText(model.getValue("buyertin").toString());
            Label baddr = (Label) form.getControl("baddr");
            baddr.setText(model.getValue("buyeraddr").toString());
            Label btel = (Label) form.getControl("btel");
            btel.setText(model.getValue("buyertel").toString());
            Label bbank = (Label) form.getControl("bbank");
            bbank.setText(model.getValue("buyerbank").toString());
            Label bacct = (Label) form.getControl("bacct");
            bacct.setText(model.getValue("buyeracct").toString());
            //隐藏添选买方卡片，显示买方卡片
            form.getView().setVisible(false, new String[]{ADDB});
            form.getView().setVisible(true, new String[]{BINFO});
        }
    }
}
