/*
 * Maps table column types between the string code and ColumnTypeEnum in both directions. Only "0"
 * and Source correspond to each other. Any other string, including null, becomes SelfAdaption, and
 * any other enum becomes "1", so "7" round-trips to "1".
 */
package kd.epm.far.business.fidm.module.middle.helper;

import kd.epm.far.business.common.module.middle.dto.EBSectionShareModule;

public class EBSectionMiddleConvertHelper {

    public static EBSectionShareModule.TableFormatNode.ColumnTypeEnum createColumnTypeEnum(String columnType) {
        EBSectionShareModule.TableFormatNode.ColumnTypeEnum columnTypeEnum = EBSectionShareModule.TableFormatNode.ColumnTypeEnum.SelfAdaption;
        if ("0".equalsIgnoreCase(columnType)) {
            columnTypeEnum = EBSectionShareModule.TableFormatNode.ColumnTypeEnum.Source;
        }

        return columnTypeEnum;
    }

    public static String createColumnTypeEnum(EBSectionShareModule.TableFormatNode.ColumnTypeEnum columnTypeEnum) {
        String columnType = "1";
        if (columnTypeEnum == EBSectionShareModule.TableFormatNode.ColumnTypeEnum.Source) {
            columnType = "0";
        }

        return columnType;
    }
}
