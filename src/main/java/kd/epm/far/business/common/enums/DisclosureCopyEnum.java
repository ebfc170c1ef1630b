/*
 * Names the two things a disclosure copy can target, a variable ("1") or a template ("2"), and
 * exposes each as its string code.
 */
package kd.epm.far.business.common.enums;

public enum DisclosureCopyEnum {

    Variable("1"), //变量
    Template("2"); //模板

    private final String type;

    DisclosureCopyEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
