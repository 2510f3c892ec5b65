/*
 * Matches main documents against asst documents by field rules and returns, per main id, the asst
 * ids that satisfy every rule. option must run first: it orders the rules with equal rules first,
 * then not-equal, then the rest, and fills the shared key lists and per-key maps that execute
 * reads. execute sorts both param lists in place by those key orders and walks the main params in
 * ascending order. For each one it scans asst params from a shared start index, which moves
 * forward only when an equal rule shows that later asst params lie above the current main value. A
 * main param whose field values equal the previous one's reuses that result.
 */
package kd.fi.ap.business.invoicematchv2.service.match.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 匹配执行引擎
 */
public class MatchExecutor {

    private static final Log logger = LogFactory.getLog(MatchExecutor.class);

    /**
     * Main field keys in sorted rule order; index i here and in asstFieldKeys come from the same
     * rule, so both param lists sort on corresponding fields.
     */
    private final List<String> mainFieldKeys = new ArrayList<>(4);

    private final List<String> asstFieldKeys = new ArrayList<>(4);

    /**
     * Comparison symbol per main field key; if two rules share a main key, the later rule's entry
     * wins here and in the two maps below, while the key still appears twice in the lists.
     */
    private final Map<String, String> comparisonMap = new HashMap<>(8);

    private final Map<String, Boolean> nullMatchMap = new HashMap<>(8);

    private final Map<String, String> matchFieldMapping = new HashMap<>(8);

    public MatchExecutor() {

    }

    /**
     * Each call appends to the existing lists and maps, so calling it twice combines both rule
     * sets; the sort also reorders the option's own list, since getMatchRuleList returns the field
     * itself.
     */
    public MatchExecutor option(MatchOption option) {

        List<MatchRule> matchRuleList = option.getMatchRuleList();
        // 等于、不等于规则排在其他比较规则之前
        matchRuleList.sort((first, second) -> Integer.compare(comparisonRank(first.getComparison()),
                comparisonRank(second.getComparison())));

        // List.sort is stable, so rules of the same rank keep their insertion order; e.g. [>= a, =
        // b, != c, = d] becomes [= b, = d, != c, >= a].
        for (MatchRule matchRule : option.getMatchRuleList()) {
            mainFieldKeys.add(matchRule.getMainFieldKey());
            asstFieldKeys.add(matchRule.getAsstFieldKey());
            comparisonMap.put(matchRule.getMainFieldKey(), matchRule.getComparison());

            nullMatchMap.put(matchRule.getMainFieldKey(), matchRule.isNullMatch());
            matchFieldMapping.put(matchRule.getMainFieldKey(), matchRule.getAsstFieldKey());
        }
        logger.info("MatchExecutor.option:" + option.toString());
        return this;
    }

    /**
     * EQUAL ranks 0, NOT_EQUAL ranks 1, and every other string, including null or unknown symbols,
     * ranks 2.
     */
    private static int comparisonRank(String comparison) {
        if (Comparison.EQUAL.VALUE().equals(comparison)) {
            return 0;
        }
        return Comparison.NOT_EQUAL.VALUE().equals(comparison) ? 1 : 2;
    }

    /**
     * Sorts both argument lists in place; main ids with no match are absent from the result unless
     * copied from an equal predecessor.
     */
    public Map<Long, List<Long>> execute(List<MatchParam> mainMatchParams, List<MatchParam> asstMatchParams) {

        logger.info("MatchExecutor.execute start");

        Map<Long, List<Long>> matchResult = new HashMap<>(8);
        // Either list null or empty yields an empty map without sorting anything.
        if (mainMatchParams == null || mainMatchParams.isEmpty() || asstMatchParams == null
                || asstMatchParams.isEmpty()) {
            return matchResult;
        }

        // Sorting both sides on aligned keys puts equal-rule fields first, which lets the
        // ascending walk of main params skip asst params already left behind.
        logger.info("MatchExecutor.sort start");
        // 按主表匹配字段顺序排序
        mainMatchParams.sort(new MatchParamComparator(mainFieldKeys));

        // 按关联表匹配字段顺序排序
        asstMatchParams.sort(new MatchParamComparator(asstFieldKeys));

        logger.info("MatchExecutor.sort end");

        logger.info("MatchExecutor.match start");
        // 主表匹配字段值
        Map<String, Object> mainMatchFieldMap = new HashMap<>(8);

        // 关联表匹配字段值
        Map<String, Object> asstMatchFieldMap = new HashMap<>(8);

        // 前一条主表单据
        MatchParam mainLastMatchParam = null;

        // 起始比较位
        int lastIndex = 0;

        // 遍历主表单据
        for (MatchParam mainMatchParam : mainMatchParams) {
            // 主表单据ID
            Long mainMatchId = mainMatchParam.getMatchId();

            // 主表单据匹配字段值
            MatchField[] mainMatchFields = mainMatchParam.getMatchFields();

            // 前一条主表单据不为空且与当前单据匹配字段值完全相同
            boolean curAndLastEqual = true;
            // The previous main param is compared by array position with the matching type rules,
            // except that two zeros or two empty strings always count as equal here, whatever
            // nullMatch is, and a null against a non-null counts as a difference.
            if (mainLastMatchParam != null) {

                MatchField[] mainLastMainFields = mainLastMatchParam.getMatchFields();
                // Loops over the previous param's length, so the current array must be at least as
                // long.
                for (int i = 0, length = mainLastMainFields.length; i < length; i++) {

                    Object lastFieldValue = mainLastMainFields[i].getFieldValue();
                    Object curFieldValue = mainMatchFields[i].getFieldValue();

                    int res;
                    if (lastFieldValue != null && curFieldValue != null) {
                        if (lastFieldValue instanceof Long && curFieldValue instanceof Long) {
                            if ((Long)lastFieldValue == 0 && (Long)curFieldValue == 0) {
                                res = 0;
                            } else {
                                res = Long.compare((Long)lastFieldValue, (Long)curFieldValue);
                            }
                        } else if (lastFieldValue instanceof Integer && curFieldValue instanceof Integer) {
                            if ((Integer)lastFieldValue == 0 && (Integer)curFieldValue == 0) {
                                res = 0;
                            } else {
                                res = Integer.compare((Integer)lastFieldValue, (Integer)curFieldValue);
                            }
                        } else if (lastFieldValue instanceof Date && curFieldValue instanceof Date) {
                            res = ((Date)lastFieldValue).compareTo((Date)curFieldValue);
                        } else if (lastFieldValue instanceof BigDecimal) {
                            // The cast assumes the other value is also a BigDecimal; any other
                            // type throws ClassCastException.
                            res = ((BigDecimal)lastFieldValue).compareTo((BigDecimal)curFieldValue);
                        } else if (StringUtils.isEmpty(String.valueOf(lastFieldValue))
                                && StringUtils.isEmpty(String.valueOf(curFieldValue))) {
                            res = 0;
                        } else {
                            // Mixed or other types fall back to comparing their String.valueOf
                            // forms.
                            res = String.valueOf(lastFieldValue).compareTo(String.valueOf(curFieldValue));
                        }
                    } else if (lastFieldValue == null && curFieldValue == null) {
                        res = 0;
                    } else {
                        res = -1;
                    }

                    if (res != 0) {
                        curAndLastEqual = false;
                        break;
                    }
                }
            } else {
                // The first main param has nothing to reuse, so it is matched in full.
                mainLastMatchParam = mainMatchParam;
                curAndLastEqual = false;
            }
            // 与前一条主表单据匹配字段值相同，复用其匹配结果
            if (curAndLastEqual) {
                // Shares the predecessor's list instance; if the predecessor matched nothing, this
                // stores null under the current id.
                matchResult.put(mainMatchId, matchResult.get(mainLastMatchParam.getMatchId()));
                mainLastMatchParam = mainMatchParam;
                continue;
            }

            // 主表单据匹配字段值Map
            for (MatchField mainMatchField : mainMatchFields) {
                String mainFieldKey = mainMatchField.getFieldKey();
                Object mainFieldValue = mainMatchField.getFieldValue();
                mainMatchFieldMap.put(mainFieldKey, mainFieldValue);
            }

            // Index of the first asst param in this scan that no equal rule placed below the
            // current main values; it becomes the next scan's start if the scan stops early.
            int firstIndex = -1;
            // 遍历关联表单据
            for (int index = lastIndex; index < asstMatchParams.size(); index++) {
                boolean isExistForEach = false;
                boolean isBehindForEach = false;

                MatchParam asstMatchParam = asstMatchParams.get(index);

                // 关联表单据ID
                Long asstMatchId = asstMatchParam.getMatchId();

                // 关联表单据匹配字段值
                MatchField[] asstMatchFields = asstMatchParam.getMatchFields();

                // 关联表单据匹配字段值Map
                for (MatchField asstMatchField : asstMatchFields) {
                    String asstFieldKey = asstMatchField.getFieldKey();
                    Object asstFieldValue = asstMatchField.getFieldValue();
                    asstMatchFieldMap.put(asstFieldKey, asstFieldValue);
                }

                // 按匹配字段逐一比较
                boolean isMatch = true;
                // Rules are checked in sorted order, so equal rules come first, and the loop stops
                // at the first rule that fails.
                for (String mainFieldKey : mainFieldKeys) {

                    Object mainFieldValue = mainMatchFieldMap.get(mainFieldKey);
                    Object asstFieldValue = asstMatchFieldMap.get(matchFieldMapping.get(mainFieldKey));

                    // 比较方式
                    String comparison = comparisonMap.get(mainFieldKey);

                    // 是否匹配空值
                    Boolean isNullMatch = nullMatchMap.get(mainFieldKey);
                    // res stays 0 unless set, and every branch below yields only -1, 0 or 1, which
                    // the > and >= checks rely on.
                    int res = 0;

                    if (mainFieldValue != null && asstFieldValue != null) {

                        // Two zero Long or Integer values are treated as empty: they give 0 when
                        // nullMatch is true and -1 otherwise.
                        if (mainFieldValue instanceof Long && asstFieldValue instanceof Long) {
                            if ((Long)mainFieldValue == 0 && (Long)asstFieldValue == 0) {
                                if (!isNullMatch) {
                                    res = -1;
                                }
                            } else {
                                res = Long.compare((Long)mainFieldValue, (Long)asstFieldValue);
                            }
                        } else if (mainFieldValue instanceof Integer && asstFieldValue instanceof Integer) {
                            if ((Integer)mainFieldValue == 0 && (Integer)asstFieldValue == 0) {
                                if (!isNullMatch) {
                                    res = -1;
                                }
                            } else {
                                res = Integer.compare((Integer)mainFieldValue, (Integer)asstFieldValue);
                            }
                        } else if (mainFieldValue instanceof Date && asstFieldValue instanceof Date) {
                            res = ((Date)mainFieldValue).compareTo((Date)asstFieldValue);
                        } else if (mainFieldValue instanceof BigDecimal) {
                            res = ((BigDecimal)mainFieldValue).compareTo((BigDecimal)asstFieldValue);
                        } else if (StringUtils.isEmpty(String.valueOf(mainFieldValue))
                                && StringUtils.isEmpty(String.valueOf(asstFieldValue))) {
                            if (!isNullMatch) {
                                res = -1;
                            }
                        } else {
                            // signum keeps string results within -1..1; for example
                            // "d".compareTo("a") is 3, which the > check for res == 1 would
                            // otherwise reject.
                            res = Integer.signum(String.valueOf(mainFieldValue).compareTo(String.valueOf(asstFieldValue)));
                        }
                    } else {
                        // A null on either side counts as equal to anything when nullMatch is
                        // true, and as less than otherwise.
                        if (!isNullMatch) {
                            res = -1;
                        }
                    }

                    // res取值为0表示两个包含空值的对象相同
                    // res取值为1表示前一个对象大于后一个对象
                    // res取值为-1表示前一个对象小于后一个对象
                    if (Comparison.EQUAL.VALUE().equals(comparison)) {
                        if (res != 0) {
                            isMatch = false;
                            // Under an equal rule, a main value below the asst value means later
                            // asst params, sorted ascending, cannot match either. The scan stops
                            // and the next main param resumes at the first asst param not below it.
                            if (res == -1 && asstFieldValue != null) {
                                // A -1 caused by a null asst value is left out, because the sort
                                // gives nulls no fixed position.
                                isExistForEach = true;
                            } else if (res > 0) {
                                // Main above asst means this asst param lies behind the current
                                // main value, so it cannot become a later scan's start.
                                isBehindForEach = true;
                            }
                        } else {
                            continue;
                        }
                    }

                    // Each block below acts only on its own symbol; a symbol matching none of them
                    // leaves isMatch true, so that rule passes.
                    if (Comparison.NOT_EQUAL.VALUE().equals(comparison)) {
                        if (res != 0) {
                            continue;
                        } else {
                            isMatch = false;
                        }
                    }

                    // res compares main to asst: main 5 with asst 3 gives 1 and passes; main 3
                    // with asst 5 gives -1 and fails.
                    if (Comparison.LARGE_EQUAL.VALUE().equals(comparison)) {
                        if (res == 1 || res == 0) {
                            continue;
                        } else {
                            isMatch = false;
                        }
                    }

                    if (Comparison.LARGE.VALUE().equals(comparison)) {
                        if (res == 1) {
                            continue;
                        } else {
                            isMatch = false;
                        }
                    }

                    if (Comparison.LESS_EQUAL.VALUE().equals(comparison)) {
                        if (res == -1 || res == 0) {
                            continue;
                        } else {
                            isMatch = false;
                        }
                    }

                    if (Comparison.LESS.VALUE().equals(comparison)) {
                        if (res == -1) {
                            continue;
                        } else {
                            isMatch = false;
                        }
                    }

                    if (!isMatch) {
                        break;
                    }
                }

                // 清除关联表单据匹配字段值Map
                asstMatchFieldMap.clear();

                // A matched param, or one failing only a non-equal rule, also qualifies as the
                // first index not flagged as behind.
                if (!isBehindForEach && firstIndex < 0) {
                    firstIndex = index;
                }

                // Ids are appended in scan order, so each list follows the asst sort order.
                if (isMatch) {
                    List<Long> asstMatchIds = matchResult.get(mainMatchId);
                    if (asstMatchIds == null) {
                        asstMatchIds = new ArrayList<>(8);
                        asstMatchIds.add(asstMatchId);
                        matchResult.put(mainMatchId, asstMatchIds);
                    } else {
                        asstMatchIds.add(asstMatchId);
                    }
                } else if (isExistForEach) {
                    // firstIndex is at most index here, because this param was not flagged as
                    // behind; later main params resume from it.
                    lastIndex = firstIndex;
                    break;
                }
            }

            // Updated after every fully matched main param so the next one is compared with its
            // immediate predecessor.
            mainLastMatchParam = mainMatchParam;

            // 清除主表单据匹配字段值Map
            mainMatchFieldMap.clear();
        }

        logger.info("MatchExecutor.match end");
        return matchResult;
    }

    /**
     * Orders params ascending by the given keys in turn, looking up each value by field key and
     * returning the first non-zero comparison.
     */
    static class MatchParamComparator implements Comparator<MatchParam> {

        private List<String> sortKeys;

        public MatchParamComparator() {
        }

        public MatchParamComparator(List<String> sortKeys) {
            this.sortKeys = sortKeys;
        }

        @Override
        public int compare(MatchParam mainParam, MatchParam asstParam) {

            for (String sortKey : sortKeys) {
                // A key missing from a param's fields leaves its value null.
                Object mainFieldValue = null;
                MatchField[] mainMatchFields = mainParam.getMatchFields();
                for (MatchField matchField : mainMatchFields) {
                    String fieldKey = matchField.getFieldKey();
                    if (sortKey.equals(fieldKey)) {
                        mainFieldValue = matchField.getFieldValue();
                        break;
                    }
                }

                Object asstFieldValue = null;
                MatchField[] asstMatchFields = asstParam.getMatchFields();
                for (MatchField matchField : asstMatchFields) {
                    String fieldKey = matchField.getFieldKey();
                    if (sortKey.equals(fieldKey)) {
                        asstFieldValue = matchField.getFieldValue();
                        break;
                    }
                }

                int res = 0;
                // A null on either side leaves res 0, so that key does not order the pair and the
                // next key decides.
                if (mainFieldValue != null && asstFieldValue != null) {
                    if (mainFieldValue instanceof Long && asstFieldValue instanceof Long) {
                        res = Long.compare((Long)mainFieldValue, (Long)asstFieldValue);
                    } else if (mainFieldValue instanceof Integer && asstFieldValue instanceof Integer) {
                        res = Integer.compare((Integer)mainFieldValue, (Integer)asstFieldValue);
                    } else if (mainFieldValue instanceof Date && asstFieldValue instanceof Date) {
                        res = ((Date)mainFieldValue).compareTo((Date)asstFieldValue);
                    } else if (mainFieldValue instanceof BigDecimal) {
                        res = ((BigDecimal)mainFieldValue).compareTo((BigDecimal)asstFieldValue);
                    } else {
                        // Here the raw String compareTo result is returned, since sorting only
                        // uses its sign.
                        res = String.valueOf(mainFieldValue).compareTo(String.valueOf(asstFieldValue));
                    }
                }

                if (res != 0) {
                    return res;
                }
            }

            return 0;
        }
    }
}
