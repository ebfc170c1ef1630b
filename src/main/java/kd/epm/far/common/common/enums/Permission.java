/*
 * Maps the codes of bcm_auth_info columns to constants: DataTypeEnum holds the data_auth code as
 * text (READ gives "2"), and UserTypeEnum holds the usertype number with a name.
 */
package kd.epm.far.common.common.enums;

/**
 * Data permission of a permission class (bcm_auth_info).
 */
public class Permission {

    /**
     * bcm_auth_info.data_auth: 1 no permission, 2 read-only, 3 read-write.
     */
    public enum DataTypeEnum {
        NO("1"),
        READ("2"),
        WRITEIN("3");

        private final String index;

        DataTypeEnum(String index) {
            this.index = index;
        }

        public String getIndex() {
            return index;
        }
    }

    /**
     * bcm_auth_info.usertype: index 0 a user group, 1 a user.
     */
    public enum UserTypeEnum {
        USERGROUP(0, "usergroup"),
        USER(1, "user");

        private final int index;
        private final String name;

        UserTypeEnum(int index, String name) {
            this.index = index;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Scans both constants; any index other than 0 or 1 gives null, so callers must check
         * before use.
         */
        public static UserTypeEnum getUserTypeEnumByIndex(int index) {
            for (UserTypeEnum value : values()) {
                if (value.index == index) {
                    return value;
                }
            }
            return null;
        }
    }
}
