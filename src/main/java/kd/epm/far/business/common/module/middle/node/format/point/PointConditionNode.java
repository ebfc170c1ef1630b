/*
 * Carries a condition operator, two string operands and a color string as public fields with no
 * logic; the nested enum maps each operator to its text, with bettwen giving the word between
 * instead of a symbol.
 */
package kd.epm.far.business.common.module.middle.node.format.point;

public class PointConditionNode {

    public ConditionEnum condition;
    public String value1;
    public String value2;
    public String color;

    public enum ConditionEnum {

        equals("="), not_equals("!="), large_than(">"), large_equals(">="),
        less_than("<"), less_equals("<="), bettwen("between");

        private String type = "";

        private ConditionEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
