/*
 * Checks BizCountGroup's default groups by collecting the color of every group that matches an
 * amount, not just the first one, so an amount in two groups or in none would show up as a list of
 * the wrong length.
 */
package kd.fi.ap.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The default amount groups of the home page's counts: each amount falls in exactly one group. */
class BizCountGroupTest {

    private static List<String> groupsOf(String amount) {
        List<String> colors = new ArrayList<String>();
        for (BizCountGroup g : BizCountGroup.getDefaultGroups()) {
            if (g.match(new BigDecimal(amount))) {
                colors.add(g.color);
            }
        }
        return colors;
    }

    @Test
    void boundsBelongToTheMiddleGroup() {
        // Traced: 1000000.01 is above the middle group and 499999.99 is below it, while 1000000
        // and 500000 both land in the middle group, so both of its bounds are inclusive.
        assertEquals("[#3CB371]", groupsOf("1000000.01").toString());
        assertEquals("[#1E90FF]", groupsOf("1000000").toString());
        assertEquals("[#1E90FF]", groupsOf("500000").toString());
        assertEquals("[#FFCC00]", groupsOf("499999.99").toString());
    }
}
