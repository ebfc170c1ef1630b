/*
 * Converts a table module to and from TableShareModule, translating the column list and the number
 * format. Each TableColumnNode maps in order to one TableColumn: number to number, rename to name,
 * the type through CommonConvertHelper, and sort settings from the column's sort node. The sort
 * priority is text in the middle form and a column index on the module, so it is parsed in one
 * direction and turned into a string in the other. toModule skips columns or format when their
 * nodes are missing, while toMiddle builds every node.
 */
package kd.epm.far.business.epmclient.module.convert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.TableShareModule;
import kd.epm.far.business.common.module.middle.node.layout.SortNode;
import kd.epm.far.business.common.module.middle.node.layout.table.TableColumnNode;
import kd.epm.far.business.epmclient.module.dto.BaseModule;
import kd.epm.far.business.epmclient.module.dto.TableModule;
import kd.epm.far.business.epmclient.module.dto.property.TableColumn;
import kd.epm.far.business.epmclient.module.dto.property.TableProperty;

public class TableModuleConvert implements IMiddleModuleConvert<TableShareModule, TableModule> {
    @Override
    public List<String> getTips() {
        return new ArrayList<>(0);
    }

    @Override
    public TableModule toModule(MiddleModuleInput input, TableShareModule source) {
        BaseModule baseModule = CommonConvertHelper.getBaseModule(ModuleEnum.TABLE, source.info, input);
        TableModule module = new TableModule(baseModule);
        module.setDataSet(CommonConvertHelper.getDataSet(source.dataset));

        TableProperty property = new TableProperty();
        // Without a layout node or a column list, no columns are set on the property.
        if (source.layout != null && source.layout.tableColumns != null) {
            List<TableColumn> columns = new ArrayList<>(source.layout.tableColumns.size());
            for (TableColumnNode columnNode : source.layout.tableColumns) {
                TableColumn column = new TableColumn();
                column.setNumber(columnNode.number);
                column.setName(columnNode.rename);
                column.setType(CommonConvertHelper.getTableColumnType(columnNode.type));
                if (columnNode.sort != null) {
                    column.setSortType(CommonConvertHelper.getSortType(columnNode.sort));
                    column.setSortCustomValue(columnNode.sort.customValue);
                    // An empty priority leaves the sort column index at its default. A non-empty
                    // one must be an integer string, for example "2" gives index 2; anything else
                    // makes Integer.parseInt throw NumberFormatException.
                    if (StringUtils.isNotEmpty(columnNode.sort.priority)) {
                        column.setSortColumnIndex(Integer.parseInt(columnNode.sort.priority));
                    }
                }
                columns.add(column);
            }
            property.setColumns(columns);
        }
        if (source.format != null) {
            property.setNumberFormat(CommonConvertHelper.getNumberFormat(source.format.dataFormat));
        }
        module.setProperty(property);
        return module;
    }

    @Override
    public TableShareModule toMiddle(MiddleModuleInput input, TableModule source) {
        TableShareModule middle = new TableShareModule();
        middle.info = CommonConvertHelper.getModuleInfoNode(source, input);
        middle.dataset = CommonConvertHelper.getDataSetNode(source.getDataSet());

        middle.layout = new TableShareModule.LayoutNode();
        middle.layout.tableColumns = new ArrayList<>(source.getProperty().getColumns().size());
        for (TableColumn column : source.getProperty().getColumns()) {
            TableColumnNode columnNode = new TableColumnNode();
            columnNode.number = column.getNumber();
            columnNode.rename = column.getName();
            columnNode.type = CommonConvertHelper.getTableColumnType(column.getType());
            // Each column gets a new sort node, even when no sort is configured, so toModule reads
            // sort settings back for every column.
            columnNode.sort = new SortNode();
            columnNode.sort.type = CommonConvertHelper.getSortType(column.getSortType());
            // The custom value is copied only when the sort type equals 5; for any other type,
            // customValue on the node stays unset.
            if (column.getSortType() == 5) {
                columnNode.sort.customValue = column.getSortCustomValue();
            }
            // The index is stored in its string form, which toModule parses back with
            // Integer.parseInt when it is not empty.
            columnNode.sort.priority = StringUtils.getStringValue(column.getSortColumnIndex());

            middle.layout.tableColumns.add(columnNode);
        }
        middle.format = new TableShareModule.FormatNode();
        middle.format.dataFormat = CommonConvertHelper.getDataFormatNode(source.getProperty().getNumberFormat());
        return middle;
    }

}
