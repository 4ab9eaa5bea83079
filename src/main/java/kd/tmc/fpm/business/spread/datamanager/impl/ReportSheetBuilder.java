/*
 * Every laid-out sheet starts from build, which picks the fixed or the detail layout by the
 * template type, and extract reads the values back out of the cells the page keeps. Both
 * directions depend on the shared meta: buildFixed and buildDetail record each data row's and
 * amount column's member combination, the offsets and the header tree, and extract walks those
 * same maps. Every combination starts from the page members, so a stored value's dimension map
 * must hold page, row and column members to match a cell through key. The dimsById map built in
 * the constructor turns dimension ids back into TemplateDim objects for each extracted value.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.SubjectMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.FormulaCell;

/**
 * Lays out a page of a report sheet from its template, the members of its body system and the
 * values of the page, and reads the values back from the cells the page keeps.
 * <p>
 * A fixed sheet has a header row for each column dimension and a header column for each row
 * dimension; their members (the template's scope, or all members) follow the member tree, a
 * member with children in scope heading a total line of its descendants. Each cell where a row
 * and a column meet holds an amount; a total cell sums the cells it covers.
 * <p>
 * A detail sheet has a hidden row with the dimension of each column, a row of captions (an
 * adjustment sheet's amount columns a second one, of their adjust data type), the inflow, outflow
 * and net inflow total rows, then the rows entered freely. Its columns are the
 * column dimensions not expanded (a lookup of their members, the plan subject followed by its
 * flow), the detail fields of the body system, then an amount column for each member of the
 * expanded column dimensions (the periods, say). The header of an amount column holds the member
 * of its expanded dimension, that of a column entered per row the dimension's name.
 */
public class ReportSheetBuilder {

    /**
     * Default text of the resource ReportSheetBuilder_0, shown over an amount column that has no
     * member: a fixed sheet without column dimensions, or a detail sheet without expanded ones.
     */
    private static final String AMOUNT_CAPTION = "金额";

    private final ReportTemplate template;
    private final FundPlanSystem system;
    /**
     * Put first into every combination, so a row or column member overrides a page member of the
     * same dimension id.
     */
    private final Map<Long, Long> pageVals;
    /**
     * Only moves the detail sheet's header start row, through getDataStartRow; the fixed layout
     * always passes false.
     */
    private final boolean hasDetailPeriod;
    /**
     * Template dimensions go in first and detail fields after, so a field with the id of a
     * template dimension would replace it; an id missing from the map gives addDimVal a null
     * dimension.
     */
    private final Map<Long, TemplateDim> dimsById = new LinkedHashMap<>();

    /** A line of a fixed sheet's axis: the members it stands for, and whether it is a total. */
    private static final class Line {
        /**
         * Dimension id to member id of each level of this line, outer levels carried in from the
         * prefix.
         */
        private final Map<Long, Object> combo;
        /**
         * True when the member of any level of the line has children in scope, since axisMember
         * passes the flag down to the inner levels.
         */
        private final boolean summary;

        private Line(Map<Long, Object> combo, boolean summary) {
            this.combo = combo;
            this.summary = summary;
        }
    }

    /** A column of a detail sheet: a dimension entered per row, the subject's flow, a detail field, or amounts. */
    private static final class Column {
        /**
         * detailColumns sets just one kind per column: dim for a per-row dimension or a detail
         * field (field is then set too), flow for the column right after the subject, or
         * amountCombo for an amount column.
         */
        private TemplateDim dim;
        private Dimension field;
        private boolean flow;
        private Map<Long, Object> amountCombo;
    }

    public ReportSheetBuilder(ReportTemplate template, FundPlanSystem system, Map<Long, Long> pageVals, boolean hasDetailPeriod) {
        this.template = template;
        this.system = system;
        this.pageVals = pageVals;
        this.hasDetailPeriod = hasDetailPeriod;
        template.getAllTemplateDim().forEach(dim -> dimsById.put(dim.getDimensionId(), dim));
        // detailFields is empty for a fixed template, so there the map holds only the template's
        // own dimensions.
        detailFields().forEach(field -> dimsById.put(field.getId(), fieldDim(field)));
    }

    /** The dimensions a value of the report can have, the template's and the detail fields, by id. */
    public Map<Long, TemplateDim> getDimsById() {
        return dimsById;
    }

    public ReportSheet build(List<ReportData> data) {
        return template.getTemplateType() == TemplateType.DETAIL ? buildDetail(data) : buildFixed(data);
    }

    /** The values the page's cells hold (totals left out), to be stored. */
    public List<ReportData> extract(CellDataSource dataSource) {
        CacheCellMeta meta = dataSource.getMeta();
        List<ReportData> data = new ArrayList<>();
        // A fixed sheet yields a value for each row combination crossed with each column
        // combination, skipping totals and cells holding neither an amount nor source ids; a blank
        // cell that keeps source ids still yields a value with a null amount.
        if (template.getTemplateType() != TemplateType.DETAIL) {
            meta.getRowDimValMap().forEach((row, rowCombo) -> meta.getColDimValMap().forEach((col, colCombo) -> {
                CacheCell cell = dataSource.getCell(row, col);
                if (cell != null && !cell.isSummary() && (cell.getValue() != null || !cell.getSourceIdList().isEmpty())) {
                    ReportData value = value(rowCombo, colCombo);
                    value.setPlanAmt(amount(cell.getValue()));
                    value.setSourceIds(cell.getSourceIdList());
                    data.add(value);
                }
            }));
            return data;
        }
        // The columns entered per row: the flow column carries no dimension id and amount columns
        // are marked metric, so both are left out here.
        List<ReportCalcVal> perRowCols = meta.getColDimTree().getRoot().getChildren().stream().map(ReportCalcValTreeNode::getCalcVal)
                .filter(val -> val.getDimensionId() != null && !val.isMetric()).collect(Collectors.toList());
        for (int row = meta.getRowOffSet(); row <= meta.getMaxRow(); row++) {
            Map<Long, Object> rowVals = new LinkedHashMap<>();
            for (ReportCalcVal col : perRowCols) {
                CacheCell cell = dataSource.getCell(row, col.getCol());
                if (cell != null && cell.getValue() != null) {
                    rowVals.put(col.getDimensionId(), cell.getValue());
                }
            }
            // Copy of the loop variable, because the lambda below needs an effectively final
            // value.
            int line = row;
            boolean anyAmount = meta.getColDimValMap().keySet().stream().anyMatch(col -> dataSource.getCell(line, col).getValue() != null);
            // A row with no entered member and no amount is skipped, but the row numbers of later
            // rows are still counted from the first data row, so blank rows leave gaps.
            if (rowVals.isEmpty() && !anyAmount) {
                continue;
            }
            // A non-blank row gives one value per amount column even where that column is empty: a
            // row with a subject and three period columns, one of them filled, gives three values,
            // two with a null amount.
            for (Map.Entry<Integer, Map<Long, Object>> col : meta.getColDimValMap().entrySet()) {
                ReportData value = value(rowVals, col.getValue());
                // Relative to the first data row, the same line index buildDetail uses to put a
                // value back on its row.
                value.setRowNo(row - meta.getRowOffSet());
                value.setPlanAmt(amount(dataSource.getCell(row, col.getKey()).getValue()));
                value.setSourceIds(dataSource.getCell(row, col.getKey()).getSourceIdList());
                data.add(value);
            }
        }
        return data;
    }

    private ReportData value(Map<Long, Object> rowCombo, Map<Long, Object> colCombo) {
        ReportData value = new ReportData();
        // Page first, then row, then column members; a later put for the same dimension wins.
        Map<Long, Object> all = new LinkedHashMap<>(pageVals);
        all.putAll(rowCombo);
        all.putAll(colCombo);
        all.forEach((dimId, dimValue) -> value.addDimVal(dimsById.get(dimId), dimValue));
        return value;
    }

    private ReportSheet buildFixed(List<ReportData> data) {
        ReportSheet sheet = new ReportSheet();
        List<TemplateDim> rowDims = template.getRowDimList();
        List<TemplateDim> colDims = template.getColDimList();
        int rowOffset = template.getDataStartRow(false);
        // One header column for each row dimension, so the amounts begin right after them.
        int colOffset = rowDims.size();
        CacheCellMeta meta = sheet.getMeta();
        List<Line> rowLines = new ArrayList<>();
        List<Line> colLines = new ArrayList<>();
        // The column tree is taken from the meta as it comes, while a row tree is only set when
        // there are row dimensions; header returns on a null tree.
        if (!rowDims.isEmpty()) {
            meta.setRowDimTree(new ReportCalcTree());
        }
        // With no row dimensions axis adds one line with an empty combination at once and never
        // touches the null parent, giving a single data row.
        axis(rowDims, 0, new LinkedHashMap<>(), false, rowDims.isEmpty() ? null : meta.getRowDimTree().getRoot(), rowLines, true, rowOffset);
        axis(colDims, 0, new LinkedHashMap<>(), false, meta.getColDimTree().getRoot(), colLines, false, colOffset);
        // With no column dimensions there is also one empty column line; this metric node carries
        // no member, so header captions it with the amount caption.
        if (colDims.isEmpty()) {
            ReportCalcVal amount = new ReportCalcVal();
            amount.setCol(colOffset);
            amount.setMetric(true);
            meta.getColDimTree().getRoot().addChild(new ReportCalcValTreeNode(amount));
        }
        // The caption of each row dimension, in the row just above the data, over its header
        // column.
        for (int i = 0; i < rowDims.size(); i++) {
            sheet.add(text(rowOffset - 1, i, null, rowDims.get(i).getDimensionName()));
        }
        header(sheet, meta.getColDimTree());
        header(sheet, meta.getRowDimTree());
        Map<String, BigDecimal> values = new LinkedHashMap<>();
        Map<String, List<Long>> sources = new LinkedHashMap<>();
        // Keyed by the value's whole dimension map; two values with the same key keep the last
        // one.
        data.forEach(value -> values.put(key(value.getDimValMap()), value.getPlanAmt()));
        data.forEach(value -> sources.put(key(value.getDimValMap()), value.getSourceIds()));
        for (int i = 0; i < rowLines.size(); i++) {
            Line rowLine = rowLines.get(i);
            meta.getRowDimValMap().put(rowOffset + i, rowLine.combo);
            int filled = 0;
            for (int j = 0; j < colLines.size(); j++) {
                Line colLine = colLines.get(j);
                boolean summary = rowLine.summary || colLine.summary;
                // A total cell sums the leaf cells it covers; a leaf cell looks up the key of
                // page, row and column members, so a stored value with an extra dimension never
                // matches and the cell stays empty.
                BigDecimal value = amount(summary ? sum(rowLines, colLines, rowLine, colLine, values) : values.get(key(combo(rowLine, colLine))));
                CacheCell cell = amountCell(rowOffset + i, colOffset + j, value, summary);
                // Totals carry no source ids; a leaf gets its own copy of the list.
                cell.setSourceIdList(new ArrayList<>(summary ? Collections.emptyList()
                        : sources.getOrDefault(key(combo(rowLine, colLine)), Collections.emptyList())));
                sheet.add(cell);
                // Counts set, non-zero amounts of the row, totals included.
                filled += value != null && value.signum() != 0 ? 1 : 0;
            }
            meta.getRowNonEmptyValMap().put(rowOffset + i, filled);
        }
        for (int j = 0; j < colLines.size(); j++) {
            meta.getColDimValMap().put(colOffset + j, colLines.get(j).combo);
        }
        meta.setRowOffSet(rowOffset);
        meta.setColOffSet(colOffset);
        // Example: data start row 3 and five lines give rows 3 to 7, so maxRow is 7.
        meta.setMaxRow(rowOffset + rowLines.size() - 1);
        meta.setMaxCol(colOffset + colLines.size() - 1);
        return sheet;
    }

    /** Lays out the members of the dimensions from a level on, under a header node; no dimension left makes a line. */
    private void axis(List<TemplateDim> dims, int level, Map<Long, Object> prefix, boolean summary, ReportCalcValTreeNode parent,
                      List<Line> lines, boolean rows, int offset) {
        // No dimension left: the members gathered so far make one line.
        if (level == dims.size()) {
            lines.add(new Line(prefix, summary));
            return;
        }
        TemplateDim dim = dims.get(level);
        List<Long> scope = scope(dim);
        // Only members whose parent is outside the scope start a tree here; the others are laid
        // out by axisMember under their parent, in scope order. scope has dropped unknown ids, so
        // member is found.
        for (Long root : scope) {
            DimMember member = member(dim.getDimensionId(), root);
            if (!scope.contains(member.getParentId())) {
                axisMember(dims, level, root, scope, prefix, summary, parent, lines, rows, offset);
            }
        }
    }

    private void axisMember(List<TemplateDim> dims, int level, Long memberId, List<Long> scope, Map<Long, Object> prefix, boolean summary,
                            ReportCalcValTreeNode parent, List<Line> lines, boolean rows, int offset) {
        TemplateDim dim = dims.get(level);
        // Only direct children in scope; a member whose parent is out of scope was already taken
        // as a root by axis.
        List<Long> children = scope.stream().filter(id -> memberId.equals(member(dim.getDimensionId(), id).getParentId())).collect(Collectors.toList());
        // Index of the first line this member's block adds, used for its position and span.
        int start = lines.size();
        ReportCalcVal val = new ReportCalcVal();
        val.setDimensionId(dim.getDimensionId());
        val.setValue(memberId);
        val.setSummary(!children.isEmpty());
        // On the column axis, header cells of the last column dimension are the metric ones.
        val.setMetric(!rows && level == dims.size() - 1);
        ReportCalcValTreeNode node = parent.addChild(new ReportCalcValTreeNode(val));
        Map<Long, Object> combo = new LinkedHashMap<>(prefix);
        combo.put(dim.getDimensionId(), memberId);
        // The member's own lines come before its children's, so a total line precedes those of its
        // descendants: member A with children B and C lays out A, then B, then C.
        axis(dims, level + 1, combo, summary || !children.isEmpty(), node, lines, rows, offset);
        // The span is set before the children are laid out, so it counts only this member's own
        // lines: with one inner dimension of three members, a span of three.
        if (rows) {
            val.setRow(offset + start);
            val.setCol(level);
            val.setRowSpan(lines.size() - start);
        } else {
            val.setRow(level);
            val.setCol(offset + start);
            val.setColSpan(lines.size() - start);
        }
        // Children get the outer prefix, so their own member replaces this one, and they sit under
        // this node in the tree but at the same level's row or column.
        children.forEach(child -> axisMember(dims, level, child, scope, prefix, summary, node, lines, rows, offset));
    }

    /** The header cells of a tree: each node's member name where it starts. */
    private void header(ReportSheet sheet, ReportCalcTree tree) {
        if (tree == null) {
            return;
        }
        for (ReportCalcValTreeNode node : tree.getRoot().getAllChildren()) {
            ReportCalcVal val = node.getCalcVal();
            // A node without member is the amount node; an unknown member shows its id as text.
            String caption = val.getValue() == null ? amountCaption() : name(val.getDimensionId(), val.getValue());
            sheet.add(text(val.getRow(), val.getCol(), val.getValue(), caption));
        }
    }

    /** The sum of the cells a total cell covers, null when none has a value. */
    private BigDecimal sum(List<Line> rowLines, List<Line> colLines, Line rowLine, Line colLine, Map<String, BigDecimal> values) {
        // Scans every pair of leaf lines for each total cell; a total cell never adds other
        // totals, which keeps nested totals from counting twice.
        BigDecimal sum = null;
        for (Line row : rowLines) {
            for (Line col : colLines) {
                if (!row.summary && !col.summary && covers(rowLine.combo, row.combo) && covers(colLine.combo, col.combo)) {
                    BigDecimal value = values.get(key(combo(row, col)));
                    // Stays null until some covered cell has a value, so a total of empty cells is
                    // left empty rather than zero.
                    sum = value == null ? sum : sum == null ? value : sum.add(value);
                }
            }
        }
        return sum;
    }

    /** Whether each member of the total's combination is the leaf's member or one above it. */
    private boolean covers(Map<Long, Object> total, Map<Long, Object> leaf) {
        // Only the total's row and column members are tested; page members are equal on every cell
        // of the page anyway.
        for (Map.Entry<Long, Object> entry : total.entrySet()) {
            DimMember member = member(entry.getKey(), entry.getValue());
            // The total's own member plus all its descendants; the leaf's member must be among
            // them for every dimension.
            Set<Object> covered = new HashSet<>(Collections.singleton(entry.getValue()));
            member.getAllChildMember().forEach(child -> covered.add(child.getId()));
            if (!covered.contains(leaf.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private Map<Long, Object> combo(Line row, Line col) {
        // Same merge order as value, so the keys built here match the keys of the values passed to
        // build.
        Map<Long, Object> combo = new LinkedHashMap<>(pageVals);
        combo.putAll(row.combo);
        combo.putAll(col.combo);
        return combo;
    }

    private ReportSheet buildDetail(List<ReportData> data) {
        ReportSheet sheet = new ReportSheet();
        CacheCellMeta meta = sheet.getMeta();
        List<Column> columns = detailColumns();
        // an adjustment sheet's amount columns take a second caption row: the adjust data type's member
        Long adjustDimId = template.getColDimList().stream().filter(dim -> dim.getDimType() == DimensionType.ADJUSTDATATYPE)
                .map(TemplateDim::getDimensionId).findFirst().orElse(null);
        // The total rows start at the header row, one row lower on an adjustment sheet for its
        // second caption row.
        int headRow = template.getDataStartRow(hasDetailPeriod) + (adjustDimId == null ? 0 : 1);
        // Example: header row 3 and three total rows put the first data row at 6.
        int dataStart = headRow + template.getTotalRow();
        // The number of entry rows laid out whatever the data holds; a value whose row number is
        // maxLine or more finds no line and is not shown.
        int maxLine = template.getMaxLineCount();
        int subjectCol = subjectCol(columns);
        Map<Integer, Map<Long, Object>> rowVals = new TreeMap<>();
        Map<Integer, Map<String, BigDecimal>> rowAmounts = new TreeMap<>();
        Map<Integer, Map<String, List<Long>>> rowSources = new TreeMap<>();
        // Values of the same row share one member map, so that row's per-row members come from all
        // its values, a later value overwriting an earlier one.
        for (ReportData value : data) {
            Map<Long, Object> dims = value.getDimValMap();
            Map<Long, Object> perRow = rowVals.computeIfAbsent(value.getRowNo(), k -> new LinkedHashMap<>());
            columns.stream().filter(column -> column.dim != null && dims.get(column.dim.getDimensionId()) != null)
                    .forEach(column -> perRow.put(column.dim.getDimensionId(), dims.get(column.dim.getDimensionId())));
            for (Column column : columns) {
                // An empty combination matches any value, so with no expanded dimensions every
                // value lands in the single amount column; member ids must be of the same type to
                // be equal.
                if (column.amountCombo != null && column.amountCombo.entrySet().stream().allMatch(e -> Objects.equals(e.getValue(), dims.get(e.getKey())))) {
                    rowAmounts.computeIfAbsent(value.getRowNo(), k -> new LinkedHashMap<>()).put(key(column.amountCombo), amount(value.getPlanAmt()));
                    rowSources.computeIfAbsent(value.getRowNo(), k -> new LinkedHashMap<>()).put(key(column.amountCombo), value.getSourceIds());
                }
            }
        }
        // Row 0 is hidden both in the meta and in the drawn book; it holds each column's dimension
        // id, the flow marker or the amount combination's key.
        meta.getHideRowSet().add(0);
        sheet.getBook().getSheet().getHiddenRows().add(0);
        for (int col = 0; col < columns.size(); col++) {
            Column column = columns.get(col);
            ReportCalcVal val = new ReportCalcVal();
            val.setRow(1);
            val.setCol(col);
            // Marks amount columns, which extract relies on to tell them from per-row columns.
            val.setMetric(column.amountCombo != null);
            String caption;
            if (column.flow) {
                caption = ResManager.loadKDString("流向", "ReportSheetBuilder_1", "tmc-fpm-business", new Object[0]);
            } else if (column.dim != null) {
                caption = column.dim.getDimensionName();
                val.setDimensionId(column.dim.getDimensionId());
                val.setValue(caption);
            } else {
                // Only amount columns enter the column map; extract and the adjustment sheet's
                // styling treat exactly these as amount columns.
                meta.getColDimValMap().put(col, column.amountCombo);
                // Member names joined by a slash, the adjust data type left out: two expanded
                // dimensions with members P1 and X give "P1/X".
                caption = column.amountCombo.isEmpty() ? amountCaption() : column.amountCombo.entrySet().stream()
                        .filter(e -> !e.getKey().equals(adjustDimId)).map(e -> name(e.getKey(), e.getValue())).collect(Collectors.joining("/"));
                // The header node keeps only the last dimension and member of the combination,
                // each entry overwriting the one before.
                column.amountCombo.forEach((dimId, memberId) -> {
                    val.setDimensionId(dimId);
                    val.setValue(memberId);
                });
                // The adjust data type's member gets its own caption in row 2, and the header node
                // moves there too.
                if (adjustDimId != null) {
                    val.setRow(2);
                    sheet.add(text(2, col, null, name(adjustDimId, column.amountCombo.get(adjustDimId))));
                }
            }
            meta.getColDimTree().getRoot().addChild(new ReportCalcValTreeNode(val));
            sheet.add(text(0, col, column.dim != null ? column.dim.getDimensionId() : column.flow ? "flow" : key(column.amountCombo), null));
            sheet.add(text(1, col, null, caption));
        }
        for (int line = 0; line < maxLine; line++) {
            int row = dataStart + line;
            Map<Long, Object> perRow = rowVals.getOrDefault(line, Collections.emptyMap());
            Map<String, BigDecimal> amounts = rowAmounts.getOrDefault(line, Collections.emptyMap());
            int filled = 0;
            for (int col = 0; col < columns.size(); col++) {
                Column column = columns.get(col);
                CacheCell cell;
                if (column.flow) {
                    // The column before a flow column is always the subject, as detailColumns adds
                    // the flow right after it; the cell holds the flow's virtual id, which total
                    // and the SUMIF formulas match.
                    FlowType flow = flow(perRow.get(columns.get(col - 1).dim.getDimensionId()));
                    cell = text(row, col, flow == null ? null : flow.getVirtualId(), flow == null ? null : flow.getName());
                } else if (column.amountCombo != null) {
                    cell = amountCell(row, col, amounts.get(key(column.amountCombo)), false);
                    cell.setSourceIdList(new ArrayList<>(rowSources.getOrDefault(line, Collections.emptyMap())
                            .getOrDefault(key(column.amountCombo), Collections.emptyList())));
                } else {
                    cell = entryCell(row, col, column, perRow.get(column.dim.getDimensionId()));
                }
                // Counts entered members and amounts of the row, never the derived flow.
                filled += !column.flow && cell.getValue() != null ? 1 : 0;
                sheet.add(cell);
            }
            meta.getRowNonEmptyValMap().put(row, filled);
        }
        // Added after the data cells, because total reads the amounts from the cells already in
        // the sheet.
        addTotals(sheet, columns, headRow, dataStart, maxLine, subjectCol);
        meta.setRowOffSet(dataStart);
        // The first amount column, or 0 when the sheet has none.
        meta.setColOffSet(meta.getColDimValMap().keySet().stream().min(Integer::compareTo).orElse(0));
        meta.setMaxRow(dataStart + maxLine - 1);
        meta.setMaxCol(columns.size() - 1);
        return sheet;
    }

    /** The inflow, outflow and net inflow rows: their label, flow, sums and formulas. */
    private void addTotals(ReportSheet sheet, List<Column> columns, int headRow, int dataStart, int maxLine, int subjectCol) {
        FlowType[] flows = {FlowType.INFLOW, FlowType.OUTFLOW, FlowType.NETINFLOW};
        String[] labels = {ResManager.loadKDString("流入合计", "ReportSheetBuilder_2", "tmc-fpm-business", new Object[0]),
                ResManager.loadKDString("流出合计", "ReportSheetBuilder_3", "tmc-fpm-business", new Object[0]),
                ResManager.loadKDString("净流入合计", "ReportSheetBuilder_4", "tmc-fpm-business", new Object[0])};
        // The label goes in the subject column, or in column 0 when there is no subject.
        int labelCol = Math.max(subjectCol, 0);
        // Absolute range of the flow column over the data rows, in 1-based spreadsheet rows:
        // subject in column 0, first data row 6 and 50 lines give $B$7:$B$56.
        String flowRange = subjectCol < 0 ? null : String.format("$%1$s$%2$d:$%1$s$%3$d", column(subjectCol + 1), dataStart + 1, dataStart + maxLine);
        for (int k = 0; k < flows.length; k++) {
            int row = headRow + k;
            sheet.add(text(row, labelCol, null, labels[k]));
            if (subjectCol >= 0) {
                // The flow's virtual id in the flow column, so the total rows take part in the
                // same matching as data rows.
                sheet.add(text(row, subjectCol + 1, flows[k].getVirtualId(), flows[k].getName()));
            }
            for (int col = 0; col < columns.size(); col++) {
                if (columns.get(col).amountCombo == null) {
                    continue;
                }
                // The value is computed here as well as by the formula, so the sheet shows totals
                // before any formula is evaluated.
                BigDecimal total = total(sheet, flows[k], headRow, dataStart, maxLine, col, subjectCol);
                sheet.add(amountCell(row, col, total, true));
                String range = String.format("%1$s%2$d:%1$s%3$d", column(col), dataStart + 1, dataStart + maxLine);
                // The net row subtracts the outflow row from the inflow row: column C with header
                // row 3 gives =C4-C5. With a subject, a SUMIF on the flow column; without, inflow
                // sums the whole column and outflow gets no formula.
                String formula = k == 2 ? String.format("=%1$s%2$d-%1$s%3$d", column(col), headRow + 1, headRow + 2)
                        : flowRange == null ? (k == 0 ? "=SUM(" + range + ")" : null)
                        : String.format("=SUMIF(%s,%d,%s)", flowRange, flows[k].getVirtualId(), range);
                if (formula != null) {
                    sheet.getFormulas().add(new FormulaCell(row, col, formula));
                }
            }
        }
    }

    /** The total of a flow in an amount column: the rows of that flow (without a subject column, every row for inflow and none for outflow), net is in less out. */
    private BigDecimal total(ReportSheet sheet, FlowType flow, int headRow, int dataStart, int maxLine, int col, int subjectCol) {
        // Net is null only when both inflow and outflow are null; a missing side counts as zero.
        if (flow == FlowType.NETINFLOW) {
            BigDecimal in = total(sheet, FlowType.INFLOW, headRow, dataStart, maxLine, col, subjectCol);
            BigDecimal out = total(sheet, FlowType.OUTFLOW, headRow, dataStart, maxLine, col, subjectCol);
            return in == null && out == null ? null : (in == null ? BigDecimal.ZERO : in).subtract(out == null ? BigDecimal.ZERO : out);
        }
        Map<Integer, Object> flows = new LinkedHashMap<>();
        Map<Integer, BigDecimal> amounts = new LinkedHashMap<>();
        // Scans every cell of the sheet for the data rows: the flow column's value and this amount
        // column's amount, per row.
        for (CacheCell cell : sheet.getCells()) {
            if (cell.getRow() >= dataStart && cell.getRow() < dataStart + maxLine) {
                // Without a subject column this is column 0; those values are gathered but unused,
                // as every row counts then.
                if (cell.getCol() == subjectCol + 1) {
                    flows.put(cell.getRow(), cell.getValue());
                } else if (cell.getCol() == col) {
                    amounts.put(cell.getRow(), amount(cell.getValue()));
                }
            }
        }
        return sumByFlow(flows, amounts, flow, subjectCol < 0);
    }

    /** The sum of the amounts whose row has the flow (with all rows, every amount for inflow and none for outflow), null when none has a value. */
    public static BigDecimal sumByFlow(Map<Integer, Object> flows, Map<Integer, BigDecimal> amounts, FlowType flow, boolean allRows) {
        BigDecimal sum = null;
        for (Map.Entry<Integer, BigDecimal> amount : amounts.entrySet()) {
            // The row's flow cell value must equal the virtual id by Objects.equals, so it must be
            // of the same type as the id text stored.
            if (amount.getValue() != null && (allRows ? flow == FlowType.INFLOW : Objects.equals(flow.getVirtualId(), flows.get(amount.getKey())))) {
                sum = sum == null ? amount.getValue() : sum.add(amount.getValue());
            }
        }
        return sum;
    }

    private List<Column> detailColumns() {
        List<Column> columns = new ArrayList<>();
        List<TemplateDim> expanded = new ArrayList<>();
        // Column dimensions not expanded become per-row columns in template order, a subject
        // followed by its flow column; expanded ones are kept for the amount columns.
        for (TemplateDim dim : template.getColDimList()) {
            if (dim.isExpand()) {
                expanded.add(dim);
                continue;
            }
            Column column = new Column();
            column.dim = dim;
            columns.add(column);
            if (dim.getDimType() == DimensionType.SUBJECTS) {
                Column flow = new Column();
                flow.flow = true;
                columns.add(flow);
            }
        }
        for (Dimension field : detailFields()) {
            Column column = new Column();
            column.dim = dimsById.get(field.getId());
            column.field = field;
            columns.add(column);
        }
        // The amount columns are every combination of the expanded dimensions' scopes, the first
        // dimension varying slowest: periods P1, P2 and types A, B give P1A, P1B, P2A, P2B. No
        // expanded dimension leaves one empty combination, one amount column.
        List<Map<Long, Object>> combos = Collections.singletonList(new LinkedHashMap<>());
        for (TemplateDim dim : expanded) {
            List<Map<Long, Object>> next = new ArrayList<>();
            for (Map<Long, Object> combo : combos) {
                for (Long memberId : scope(dim)) {
                    Map<Long, Object> more = new LinkedHashMap<>(combo);
                    more.put(dim.getDimensionId(), memberId);
                    next.add(more);
                }
            }
            combos = next;
        }
        for (Map<Long, Object> combo : combos) {
            Column column = new Column();
            column.amountCombo = combo;
            columns.add(column);
        }
        return columns;
    }

    /** A cell entered per row: a lookup of the dimension's members, or as the detail field's type says. */
    private CacheCell entryCell(int row, int col, Column column, Object value) {
        CacheCell cell = new CacheCell();
        cell.setRowAndCol(row, col);
        cell.setValue(value);
        // A template dimension is entered by a lookup of its members and shows the member's name.
        if (column.field == null) {
            cell.setCellType(CellTypeEnum.F7WIDGET);
            cell.setWidgetValue("fpm_member");
            cell.setDisplayValue(value == null ? null : name(column.dim.getDimensionId(), value));
            return cell;
        }
        MemberType type = column.field.getMemberType();
        if (type == MemberType.ENUM) {
            Map<String, Object> items = new LinkedHashMap<>();
            // Each enum item is both the key and the shown text of the drop-down.
            column.field.getMemberValList().forEach(item -> items.put(item, item));
            cell.setCellType(CellTypeEnum.DOWNBOXWIDGET);
            cell.setWidgetValue(items);
        } else if (type == MemberType.BASE_DATA || type == MemberType.MUTI_BASE_DATA) {
            cell.setCellType(type == MemberType.BASE_DATA ? CellTypeEnum.F7WIDGET : CellTypeEnum.MUTITYPEWIDGET);
            // The base data lookup is given the detail dimension type's extension value, or none
            // when the field has no type.
            cell.setWidgetValue(column.field.getDetailDimType() == null ? null : column.field.getDetailDimType().getExtVal());
        } else {
            cell.setCellType(type == MemberType.DATE ? CellTypeEnum.DATE : type == MemberType.AMOUNT ? CellTypeEnum.AMOUNT : CellTypeEnum.TEXT);
        }
        return cell;
    }

    private FlowType flow(Object subjectId) {
        // Only the first subject dimension of the columns counts; a member that is not a
        // SubjectMember gives no flow.
        TemplateDim subject = template.getColDimList().stream().filter(dim -> dim.getDimType() == DimensionType.SUBJECTS).findFirst().orElse(null);
        DimMember member = subject == null ? null : member(subject.getDimensionId(), subjectId);
        return member instanceof SubjectMember ? FlowType.getByNumber(((SubjectMember) member).getFlow()) : null;
    }

    /** The column of the plan subject of a detail sheet, -1 when it has none. */
    private static int subjectCol(List<Column> columns) {
        // The column right before the first flow column.
        for (int col = 0; col + 1 < columns.size(); col++) {
            if (columns.get(col + 1).flow) {
                return col;
            }
        }
        return -1;
    }

    private List<Dimension> detailFields() {
        if (template.getTemplateType() != TemplateType.DETAIL) {
            return Collections.emptyList();
        }
        // Visible detail-field dimensions of the body system, in the system's order.
        return system.getDimList().stream().filter(dim -> dim.getDimType() == DimensionType.DETAILDIM && dim.isVisible())
                .collect(Collectors.toList());
    }

    /**
     * A column-located dimension made for a detail field, with an empty member scope, so values of
     * the field can be mapped by id.
     */
    private static TemplateDim fieldDim(Dimension field) {
        TemplateDim dim = new TemplateDim();
        dim.setDimensionId(field.getId());
        dim.setDimensionName(field.getName());
        dim.setDimType(DimensionType.DETAILDIM);
        dim.setLocation(DimLocation.COL);
        return dim;
    }

    /** The members a dimension lays out: the template's scope, or all members of the dimension. */
    private List<Long> scope(TemplateDim dim) {
        Dimension dimension = system.getMainDimensionByDimensionId(dim.getDimensionId());
        // A dimension not in the system lays out no members.
        if (dimension == null) {
            return new ArrayList<>();
        }
        // A copy, so removing ids below leaves the template's scope as it was.
        List<Long> ids = dim.getMemberScope().isEmpty()
                ? dimension.getAllDimMemberList().stream().map(DimMember::getId).collect(Collectors.toList())
                : new ArrayList<>(dim.getMemberScope());
        // Ids with no member in the dimension are dropped, which axis and axisMember rely on.
        ids.removeIf(id -> dimension.getDimMemberById(id) == null);
        return ids;
    }

    private DimMember member(Long dimId, Object memberId) {
        Dimension dimension = system.getMainDimensionByDimensionId(dimId);
        // Null for an unknown dimension or a member that is not a number, such as a text entered
        // in a detail field.
        return dimension == null || !(memberId instanceof Number) ? null : dimension.getDimMemberById(((Number) memberId).longValue());
    }

    private String name(Long dimId, Object memberId) {
        DimMember member = member(dimId, memberId);
        // Falls back to the member value as text, so an unknown member still shows something.
        return member == null ? String.valueOf(memberId) : member.getName();
    }

    private static String amountCaption() {
        return ResManager.loadKDString(AMOUNT_CAPTION, "ReportSheetBuilder_0", "tmc-fpm-business", new Object[0]);
    }

    private static CacheCell text(int row, int col, Object value, String text) {
        CacheCell cell = new CacheCell();
        cell.setRowAndCol(row, col);
        cell.setValue(value);
        cell.setDisplayValue(text);
        // Text cells are never entered.
        cell.setLocked(true);
        return cell;
    }

    private static CacheCell amountCell(int row, int col, BigDecimal value, boolean summary) {
        CacheCell cell = new CacheCell();
        cell.setRowAndCol(row, col);
        cell.setCellType(CellTypeEnum.AMOUNT);
        cell.setValue(value);
        cell.setSummary(summary);
        // Totals are locked, other amount cells open.
        cell.setLocked(summary);
        return cell;
    }

    /** An amount with two decimals, null for none. */
    static BigDecimal amount(Object value) {
        // An empty text counts as no amount; other non-numeric text makes the BigDecimal
        // constructor throw.
        if (value == null || value.toString().isEmpty()) {
            return null;
        }
        // Rounded half up: 12.345 becomes 12.35.
        return new BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP);
    }

    /** The key of a combination of members: dimension id to member, in the order of the ids. */
    static String key(Map<Long, Object> combo) {
        Map<Long, String> sorted = new TreeMap<>();
        // Sorted by dimension id and stringified, so insertion order and member id types don't
        // matter: {20=7, 10=3} becomes "{10=3, 20=7}".
        combo.forEach((dimId, value) -> sorted.put(dimId, String.valueOf(value)));
        return sorted.toString();
    }

    private static String column(int col) {
        // Drops each "1" from the position xy2Pos gives for the column at row zero; the rest
        // serves as the column's letters in the formulas.
        return ExcelUtils.xy2Pos(col, 0).replace("1", "");
    }
}
