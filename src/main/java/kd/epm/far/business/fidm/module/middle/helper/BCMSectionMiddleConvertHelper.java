/*
 * Converts the string codes stored in section module JSON to the enums of BCMSectionShareModule's
 * style and table format nodes, and back again. There is one static overload pair per setting:
 * style, unit, display and column type. Each direction falls back to a default for an unrecognized
 * or null input, so a round trip is lossless only for the listed codes. For example, unit "9"
 * becomes Default and comes back as "0".
 */
package kd.epm.far.business.fidm.module.middle.helper;

import kd.epm.far.business.common.module.middle.dto.BCMSectionShareModule;

public class BCMSectionMiddleConvertHelper {

    // 1普通,0模板
    public static BCMSectionShareModule.StyleNode.StyleEnum createStyleEnum(String style) {
        // Starts from Compilation, so every value other than "0" means the ordinary style,
        // including null and "1". The comparison ignores case.
        BCMSectionShareModule.StyleNode.StyleEnum styleEnum = BCMSectionShareModule.StyleNode.StyleEnum.Compilation;
        if ("0".equalsIgnoreCase(style)) {
            styleEnum = BCMSectionShareModule.StyleNode.StyleEnum.Template;
        }
        return styleEnum;
    }

    /**
     * Reverse of the method above: null and Compilation both give "1", and only Template gives
     * "0".
     */
    public static String createStyleEnum(BCMSectionShareModule.StyleNode.StyleEnum styleEnum) {
        String style = "1";
        if (styleEnum == null) {
            return style;
        }
        if (styleEnum == BCMSectionShareModule.StyleNode.StyleEnum.Template) {
            style = "0";
        }
        return style;
    }

    // 0默认,1元,2千元,3万元,4百万,5亿元
    public static BCMSectionShareModule.StyleNode.UnitEnum createUnitEnum(String unit) {
        // Default is both the starting value and the result for "0", so null or any code outside
        // "0" to "5" also gives Default.
        BCMSectionShareModule.StyleNode.UnitEnum unitEnum = BCMSectionShareModule.StyleNode.UnitEnum.Default;
        if ("0".equalsIgnoreCase(unit)) {
            unitEnum = BCMSectionShareModule.StyleNode.UnitEnum.Default;
        } else if ("1".equalsIgnoreCase(unit)) {
            unitEnum = BCMSectionShareModule.StyleNode.UnitEnum.YUAN;
        } else if ("2".equalsIgnoreCase(unit)) {
            unitEnum = BCMSectionShareModule.StyleNode.UnitEnum.THOUSAND_YUAN;
        } else if ("3".equalsIgnoreCase(unit)) {
            unitEnum = BCMSectionShareModule.StyleNode.UnitEnum.TEN_THOUSAND_YUAN;
        } else if ("4".equalsIgnoreCase(unit)) {
            unitEnum = BCMSectionShareModule.StyleNode.UnitEnum.MILLION_YUAN;
        } else if ("5".equalsIgnoreCase(unit)) {
            unitEnum = BCMSectionShareModule.StyleNode.UnitEnum.BILLION_YUAN;
        }
        return unitEnum;
    }

    /**
     * Writes the unit code. Null, or any constant not named below, keeps the initial "0", which
     * matches the Default code.
     */
    public static String createUnitEnum(BCMSectionShareModule.StyleNode.UnitEnum unitEnum) {
        String unit = "0";
        if (unitEnum == BCMSectionShareModule.StyleNode.UnitEnum.Default) {
            unit = "0";
        } else if (unitEnum == BCMSectionShareModule.StyleNode.UnitEnum.YUAN) {
            unit = "1";
        } else if (unitEnum == BCMSectionShareModule.StyleNode.UnitEnum.THOUSAND_YUAN) {
            unit = "2";
        } else if (unitEnum == BCMSectionShareModule.StyleNode.UnitEnum.TEN_THOUSAND_YUAN) {
            unit = "3";
        } else if (unitEnum == BCMSectionShareModule.StyleNode.UnitEnum.MILLION_YUAN) {
            unit = "4";
        } else if (unitEnum == BCMSectionShareModule.StyleNode.UnitEnum.BILLION_YUAN) {
            unit = "5";
        }
        return unit;
    }

    // 0名称,1编码,2编码和名称,3默认,4短名称
    public static BCMSectionShareModule.StyleNode.DisplayEnum createDisplayEnum(String display) {
        // The fallback here is code "3" (Default), unlike the unit mapping; "0" maps to Name
        // instead. An unknown or null code becomes Default.
        BCMSectionShareModule.StyleNode.DisplayEnum displayEnum = BCMSectionShareModule.StyleNode.DisplayEnum.Default;
        if ("0".equalsIgnoreCase(display)) {
            displayEnum = BCMSectionShareModule.StyleNode.DisplayEnum.Name;
        } else if ("1".equalsIgnoreCase(display)) {
            displayEnum = BCMSectionShareModule.StyleNode.DisplayEnum.Number;
        } else if ("2".equalsIgnoreCase(display)) {
            displayEnum = BCMSectionShareModule.StyleNode.DisplayEnum.NameAndNumber;
        } else if ("3".equalsIgnoreCase(display)) {
            displayEnum = BCMSectionShareModule.StyleNode.DisplayEnum.Default;
        } else if ("4".equalsIgnoreCase(display)) {
            displayEnum = BCMSectionShareModule.StyleNode.DisplayEnum.Short;
        }
        return displayEnum;
    }

    /**
     * Starts from "3", so null or an unlisted constant is written as the Default code, while Name
     * writes "0".
     */
    public static String createDisplayEnum(BCMSectionShareModule.StyleNode.DisplayEnum displayEnum) {
        String display = "3";
        if (displayEnum == BCMSectionShareModule.StyleNode.DisplayEnum.Name) {
            display = "0";
        } else if (displayEnum == BCMSectionShareModule.StyleNode.DisplayEnum.Number) {
            display = "1";
        } else if (displayEnum == BCMSectionShareModule.StyleNode.DisplayEnum.NameAndNumber) {
            display = "2";
        } else if (displayEnum == BCMSectionShareModule.StyleNode.DisplayEnum.Default) {
            display = "3";
        } else if (displayEnum == BCMSectionShareModule.StyleNode.DisplayEnum.Short) {
            display = "4";
        }
        return display;
    }

    // 0源数据类型,1自适应
    public static BCMSectionShareModule.TableFormatNode.ColumnTypeEnum createColumnTypeEnum(String columnType) {
        // Only "0" selects Source; anything else, null included, falls back to SelfAdaption.
        BCMSectionShareModule.TableFormatNode.ColumnTypeEnum columnTypeEnum = BCMSectionShareModule.TableFormatNode.ColumnTypeEnum.SelfAdaption;
        if ("0".equalsIgnoreCase(columnType)) {
            columnTypeEnum = BCMSectionShareModule.TableFormatNode.ColumnTypeEnum.Source;
        }
        return columnTypeEnum;
    }

    /**
     * Null and SelfAdaption both write "1"; only Source writes "0".
     */
    public static String createColumnTypeEnum(BCMSectionShareModule.TableFormatNode.ColumnTypeEnum columnTypeEnum) {
        String columnType = "1";
        if (columnTypeEnum == BCMSectionShareModule.TableFormatNode.ColumnTypeEnum.Source) {
            columnType = "0";
        }
        return columnType;
    }

}
