/*
 * Holds static configuration for a dimension member management list: tree node types for the
 * built-in dimensions, and for each dimension the toolbar buttons and list fields to show.
 * FIELD_MAP maps a dimension number to a pair. The left array holds button keys and the right
 * array holds field keys. OTHER_BASE_INFO_FIELD_PAIR is a separate pair offered through its own
 * getter. buildByDimensionNumbers turns a comma-separated string of dimension numbers into the
 * node types for the tree, creating root node types for numbers that are not built in. All state
 * is static and filled when the class loads.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.property.TmcTreeNodeTypeProp;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.Pair;

public class MemberManagerListHelper {


    /**
     * Each built-in dimension node is a non-leaf node on ROOT named by its dimension number. These
     * names are the ones buildByDimensionNumbers compares input tokens against.
     */
    public static final TmcTreeNodeTypeProp NODE_ORG = new TmcTreeNodeTypeProp(DimsionEnums.ORG.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);

    public static final TmcTreeNodeTypeProp NODE_PERIOD
            = new TmcTreeNodeTypeProp(DimsionEnums.PERIOD.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);

    public static final TmcTreeNodeTypeProp NODE_CURRENCY
            = new TmcTreeNodeTypeProp(DimsionEnums.CURRENCY.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);

    public static final TmcTreeNodeTypeProp NODE_COMPANY
            = new TmcTreeNodeTypeProp(DimsionEnums.COMPANY.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);

    public static final TmcTreeNodeTypeProp NODE_SETLTMENT
            = new TmcTreeNodeTypeProp(DimsionEnums.SETLTMENT.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);

    public static final TmcTreeNodeTypeProp NODE_SUBJECT
            = new TmcTreeNodeTypeProp(DimsionEnums.SUBJECT.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);

    public static final TmcTreeNodeTypeProp NODE_METRIC
            = new TmcTreeNodeTypeProp(DimsionEnums.METRIC.getNumber(), TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);

    /**
     * This is the only node type built on NODE_PERIOD instead of ROOT. Static fields initialize in
     * textual order, so NODE_PERIOD must stay declared above this line or it would be null here.
     */
    public static final TmcTreeNodeTypeProp NODE_REPORTTYPE
            = new TmcTreeNodeTypeProp("reporttype", NODE_PERIOD, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);

    //维度-分录列表,分录汇总字段
    public static final Map<String, Pair<String[], String[]>> FIELD_MAP = new HashMap<>(0);


    static {
        // The static block runs after the fields above and fills the map with one entry per
        // dimension. The map starts at capacity 0 and grows as entries are put.
        FIELD_MAP.put(DimsionEnums.ORG.getNumber(), Pair.of(
                new String[]{"btn_delmember", "btn_enable", "btn_disable", "btn_sysimport", "btn_fileexport","baritemap","syncsumconfig","btn_sort","syncorginfo"},//按钮
                new String[]{"fseq", "longnumber", "number", "name", "level", "issum", "description", "enable", "updateresult", "updatelog", "modifier.name", "modifytime","enabledate","disabledate","serial"}//字段
        ));
        // Period is the only dimension with btn_batchadd. It has no btn_sort, and its columns add
        // reporttype and the start and end dates.
        FIELD_MAP.put(DimsionEnums.PERIOD.getNumber(), Pair.of(
                new String[]{ "btn_batchadd","btn_enable", "btn_disable", "btn_delmember"},//按钮
                new String[]{"fseq","longnumber", "number", "name","reporttype.name", "reporttype", "startdate", "enddate", "enable", "modifier.name", "modifytime","serial"}//字段
        ));
        FIELD_MAP.put(DimsionEnums.SETLTMENT.getNumber(), Pair.of(
                new String[]{"btn_addmember", "btn_delmember", "btn_enable", "btn_disable", "btn_sysimport","btn_sort"},//按钮
                new String[]{"fseq", "number", "name", "description", "enable", "modifier.name", "modifytime","serial"}//字段
        ));
        FIELD_MAP.put(DimsionEnums.CURRENCY.getNumber(), Pair.of(
                new String[]{"btn_delmember", "btn_enable", "btn_disable", "btn_sysimport","btn_sort"},//按钮
                new String[]{"fseq", "number", "name", "description", "enable", "modifier.name", "modifytime","serial"}//字段
        ));
        FIELD_MAP.put(DimsionEnums.COMPANY.getNumber(), Pair.of(
                new String[]{"btn_delmember", "btn_enable", "btn_disable", "btn_sysimport","btn_sort"},//按钮
                new String[]{"fseq", "number", "name", "description", "relcaporg.name", "enable", "modifier.name", "modifytime","serial"}//字段
        ));
        // Subject has the largest button set, including the import and export buttons, and columns
        // for flow, formula and linked subject.
        FIELD_MAP.put(DimsionEnums.SUBJECT.getNumber(), Pair.of(
                new String[]{ "btn_addmember", "btn_delmember", "btn_enable", "btn_disable", "btn_sysimport","baritemap","importdata","importdetails","exportdata_expt","exportbylist","exportdata","exportlog","importexport_userset","btn_sort"},//按钮
                new String[]{"fseq", "fullname", "longnumber", "number", "name", "flow", "level","beginorendmark", "linksubject.name", "ways", "formula", "formulavalue", "enable", "org.name", "modifier.name", "modifytime", "description","serial"}//字段
        ));
        // Metric has no btn_sort and adds the preset and computeformula columns.
        FIELD_MAP.put(DimsionEnums.METRIC.getNumber(), Pair.of(
                new String[]{"btn_addmember", "btn_delmember", "btn_enable", "btn_disable", "btn_sysimport"},//按钮
                new String[]{"fseq", "number", "name", "description", "enable", "preset", "computeformula", "modifier.name", "modifytime","serial"}//字段
        ));
        // The custom dimension lists the same columns as the shared pair below, but without
        // btn_sysimport.
        FIELD_MAP.put(DimsionEnums.CUSTOM.getNumber(), Pair.of(
                new String[]{"btn_addmember", "btn_delmember", "btn_enable", "btn_disable","btn_sort"},//按钮
                new String[]{"fseq", "number", "name", "description", "enable", "modifier.name", "modifytime","serial"}//字段
        ));
    }


    /**
     * The same pair instance is returned by every call to its getter, and its arrays are not
     * copied. A caller that writes into them changes them for every later caller.
     */
    public static Pair<String[], String[]> OTHER_BASE_INFO_FIELD_PAIR
            = Pair.of(new String[]{"btn_addmember", "btn_delmember", "btn_enable", "btn_disable", "btn_sysimport", "btn_sort"},//按钮
            new String[]{"fseq", "number", "name", "description", "enable", "modifier.name", "modifytime","serial"}//字段
    );

    /**
     * The number is resolved through DimsionEnums, and the enum's own number is then used as the
     * key. The result is null for any enum constant that has no entry in FIELD_MAP.
     */
    public static Pair<String[], String[]> getFieldByDimensionNumber(String number) {
        DimsionEnums dimsionEnums = DimsionEnums.getDimsionByNumber(number);
        return FIELD_MAP.get(dimsionEnums.getNumber());
    }

    public static Pair<String[], String[]> getOtherBaseInfoFieldPair() {
        return OTHER_BASE_INFO_FIELD_PAIR;
    }

    /**
     * A null or empty input gives an empty list. Otherwise every token is kept, and the seven
     * fixed node types are always appended whether or not they were named.
     */
    public static List<TmcTreeNodeTypeProp> buildByDimensionNumbers(String dimNumbers) {
        if (StringUtils.isEmpty(dimNumbers)) {
            return new ArrayList<>(0);
        }
        List<TmcTreeNodeTypeProp> tmcTreeNodeTypeProps=Arrays.asList(
                NODE_ORG,
                NODE_PERIOD,
                NODE_CURRENCY,
                NODE_COMPANY,
                NODE_SETLTMENT,
                NODE_SUBJECT,
                NODE_REPORTTYPE
        );
        // Only the names of these seven node types count as known. NODE_METRIC is not among them.
        List<String> numberList = tmcTreeNodeTypeProps.stream().map(TmcTreeNodeTypeProp::getName).collect(Collectors.toList());
        // The split keeps tokens exactly as written, without trimming. A token that appears twice
        // produces two custom nodes.
        List<String> numbers= Arrays.stream(dimNumbers.split(",")).collect(Collectors.toList());
        List<TmcTreeNodeTypeProp> customNodeType=new ArrayList<>(numbers.size());
        for (String number : numbers) {
            if(numberList.contains(number)){
                continue;
            }
            // An unknown number becomes a new non-leaf root node type named by that token.
            TmcTreeNodeTypeProp customNode = new TmcTreeNodeTypeProp(number, TmcTreeNodeTypeProp.ROOT, TmcTreeNodeTypeProp.LeafMode.NON_LEAF);
            customNodeType.add(customNode);
        }

        //自定义维度在前，再加入其他维度
        customNodeType.addAll(tmcTreeNodeTypeProps);
        // Custom nodes come first in input order, then the fixed list. Example:
        // "reporttype,dimA,dimB" skips reporttype as known and yields dimA, dimB, then the seven
        // fixed nodes, nine in all.
        return customNodeType;
    }


}
