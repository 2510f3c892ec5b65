/*
 * Holds an amount band with a display label and a color. match tests whether an amount falls in
 * the band, and getDefaultGroups builds three preset bands at 500,000 and 1,000,000.
 */
package kd.fi.ap.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

class BizCountGroup {
    protected String groupName;
    protected BigDecimal beginAmount;
    protected BigDecimal endAmount;
    protected String color;

    public BizCountGroup(String groupName, BigDecimal beginAmount, BigDecimal endAmount, String color) {
        this.groupName = groupName;
        this.beginAmount = beginAmount;
        this.endAmount = endAmount;
        this.color = color;
    }

    /**
     * A null begin means no lower bound and a strict test below end. A null end means a strict
     * test above begin. With both bounds set, both ends are inclusive. So 1,000,000 fails the top
     * default band and matches the middle one, and 500,000 matches the middle band but not the
     * bottom one. At least one bound must be non-null.
     */
    public boolean match(BigDecimal amount) {
        if (beginAmount == null) {
            return endAmount.compareTo(amount) > 0;
        }
        if (endAmount == null) {
            return beginAmount.compareTo(amount) < 0;
        }
        return beginAmount.compareTo(amount) <= 0 && endAmount.compareTo(amount) >= 0;
    }

    public static List<BizCountGroup> getDefaultGroups() {
        // The bands are listed from highest to lowest amount. Each has a localized label and a hex
        // color.
        List<BizCountGroup> defaultGroupList = new ArrayList<>();
        defaultGroupList.add(new BizCountGroup(ResManager.loadKDString("大于100万", "BizCountAnalysisPlugin_2", "fi-ap-formplugin", new Object[0]), new BigDecimal(1000000), null, "#3CB371"));
        defaultGroupList.add(new BizCountGroup(ResManager.loadKDString("50到100万", "BizCountAnalysisPlugin_3", "fi-ap-formplugin", new Object[0]), new BigDecimal(500000), new BigDecimal(1000000), "#1E90FF"));
        defaultGroupList.add(new BizCountGroup(ResManager.loadKDString("小于50万", "BizCountAnalysisPlugin_4", "fi-ap-formplugin", new Object[0]), null, new BigDecimal(500000), "#FFCC00"));
        return defaultGroupList;
    }
}
