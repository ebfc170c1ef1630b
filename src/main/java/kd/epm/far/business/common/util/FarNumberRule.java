/*
 * Validates codes and names typed by users. checkNumber, checkVarNumber, checkModuleNumber and
 * checkChapterNumber share one rule: letters, digits, underscore, dot and hyphen only; no leading
 * dot, underscore or hyphen; no "..". checkChapterNumber returns a ResultInfo with a localized
 * message instead of a boolean. checkGeneralNumber applies the same rule without underscores,
 * checkWordName rejects names holding any listed character, and checkDatasetNumberFormat throws
 * KDBizException instead of returning a result.
 */
package kd.epm.far.business.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

public class FarNumberRule {

    // 名称不可包含的字符
    // < > : " / \ | ? *
    // \：为特殊字符
    private static final List<String> wordNameLimit = Arrays.asList("<", ">", ":", "\"", "/", "\\", "|", "?", "*");
    /**
     * 校验规则：
     * 字母数字+下划线
     */
    private static final Pattern DATASET_NUMBER_REGEX = Pattern.compile("^[a-zA-Z0-9_]+$");
    /**
     * 校验规则：
     * 纯数字
     */
    private static final Pattern DATASET_MUST_CONTAIN_REGEX = Pattern.compile("^[0-9]+$");

    /**
     * 检查实体编码：
     * 不可包含半角数字、字母、下划线、减号和点以外字符；
     * 不可以点、减号和下划线开头；
     * 点之间必须有其他字符。
     *
     */
    public static boolean checkNumber(String number) {
        // The (?!_) lookahead already rejects a leading underscore; startsWith adds the leading
        // dot and hyphen cases, and contains("..") forbids empty segments. E.g. "a.b-c_1" passes,
        // while "-ab" and "a..b" fail. A null number throws NullPointerException from matcher.
        String regEx = "^(?!_)[A-Za-z0-9_.-]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        return matcher.matches() && !number.startsWith(".") && !number.startsWith("_") && !number.startsWith("-")
                && !number.contains("..");
    }

    /**
     * 变量编码校验
     */
    public static boolean checkVarNumber(String number) {
        // Same rule as checkNumber: "x_1.y" passes, ".x" fails.
        String regEx = "^(?!_)[A-Za-z0-9_.-]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        return matcher.matches() && !number.startsWith(".") && !number.startsWith("_") && !number.startsWith("-")
                && !number.contains("..");
    }

    /**
     * 模块编码校验
     */
    public static boolean checkModuleNumber(String number) {
        // Same rule again; each of the three copies must be edited on its own to change it.
        String regEx = "^(?!_)[A-Za-z0-9_.-]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        return matcher.matches() && !number.startsWith(".") && !number.startsWith("_") && !number.startsWith("-")
                && !number.contains("..");
    }


    /**
     * 检查实体编码：
     * 不可包含半角数字、字母、下划线、减号和点以外字符；
     * 不可以点、减号和下划线开头；
     * 点之间必须有其他字符。
     */
    public static ResultInfo checkChapterNumber(String number) {
        // Null or empty input throws KDBizException rather than returning a failure, so callers
        // must handle the exception.
        if (StringUtils.isNotEmpty(number)) {
            String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);
            // The message is built before matching and embeds the checked code through %s, so both
            // failure branches report the same text.
            String showMsg = String.format(ResManager.loadKDString("%s: “编码” 不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "FarNumberRule_0",
                            "epm-far-business", new Object[0]), number);

            if (!matcher.matches()) {
                return ResultInfo.fail(showMsg);
            } else if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                return ResultInfo.fail(showMsg);
            } else {
                return ResultInfo.success();
            }

        } else {
            String showMsg = ResManager.loadKDString("编码不能为空。", "FarNumberRule_1",
                    "epm-far-business", new Object[0]);
            throw new KDBizException(showMsg);
        }

    }


    /**
     * 名称字段字符限制
     * 校验结果字符串
     *
     * @param name 参数值
     */
    public static ResultInfo checkWordName(String name) {
        // An empty name throws. Otherwise the first forbidden character found ends the loop with a
        // failure, e.g. "a/b" fails on "/", and a name with none of them succeeds.
        if (StringUtils.isNotEmpty(name)) {
            String showMsg = String.format(ResManager.loadKDString("“名称” 不可包含%s等字符，请修改后重试。", "FarNumberRule_2",
                    "epm-far-business", "<>:\"/|?*"));

            for (String item : wordNameLimit) {
                if (name.contains(item)) {
                    return ResultInfo.fail(showMsg);
                }
            }

        } else {
            String showMsg = ResManager.loadKDString("名称不能为空。", "FarNumberRule_3",
                    "epm-far-business", new Object[0]);
            throw new KDBizException(showMsg);
        }


        return ResultInfo.success();
    }

    //传入的number只可包含半角数字、字母、点和减号；
    //不可以点和减号开头；
    //不可连续两个及以上点！不能为空
    public static ResultInfo checkGeneralNumber(String number) {
        // 实现正则表达式校验
        String showMsg = "";
        if (StringUtils.isNotEmpty(number)) {
            // The character class excludes the underscore, so "a_b" fails at matches(). "1.2-a"
            // passes, while ".a" and "a..b" fail.
            String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);
            if (matcher.matches()) {
                if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                    showMsg = ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。",
                            "DisclosureDataCopy_0",
                            "epm-far-business", new Object[0]);
                    return ResultInfo.fail(showMsg);
                } else {
                    return ResultInfo.success();
                }
            } else {
                showMsg = ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。",
                        "DisclosureDataCopy_0",
                        "epm-far-business", new Object[0]);
                return ResultInfo.fail(showMsg);
            }
        } else {
            // Empty input here returns a failed ResultInfo rather than throwing.
            showMsg = ResManager.loadKDString("编码不能为空。", "FarNumberRule_1",
                    "epm-far-business", new Object[0]);
            return ResultInfo.fail(showMsg);
        }
    }
    /**
     * Throws KDBizException on the first broken rule and returns normally when all pass; number
     * must be non-null. The checks run in order: first a leading dot or underscore or "..", then
     * all-digit codes such as "123", then anything outside letters, digits and underscore. So
     * "a.b" fails only at the last step, and "ab_1" passes.
     */
    public static void checkDatasetNumberFormat(String number) {
        if (number.startsWith(".") || number.startsWith("_") || number.contains("..")) {
            throw new KDBizException(ResManager.loadKDString("编码只能包含半角数字、半角字母、半角小数点、半角横线、半角下划线，不能以小数点、半角横线、半角下划线开头，小数点不可连续。",
                    "DatasetServiceHelper_2",
                    "epm-far-business", new Object[0]));
        }
        Matcher matcher = DATASET_MUST_CONTAIN_REGEX.matcher(number); // 过滤纯数字格式
        if (matcher.matches()) {
            throw new KDBizException(ResManager.loadKDString("编码必须包含半角字母或半角下划线。",
                    "DatasetServiceHelper_5",
                    "epm-far-business", new Object[0]));
        }
        matcher = DATASET_NUMBER_REGEX.matcher(number);
        if (!matcher.matches()) {
            throw new KDBizException(ResManager.loadKDString("编码只能包含半角数字、半角字母、半角小数点、半角横线、半角下划线，不能以小数点、半角横线、半角下划线开头，小数点不可连续。",
                    "DatasetServiceHelper_2",
                    "epm-far-business", new Object[0]));
        }
    }
}
