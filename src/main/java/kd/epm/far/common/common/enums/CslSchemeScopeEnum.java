package kd.epm.far.common.common.enums;

/**
 * Visibility of a consolidation scheme (bcm_cslscheme.scope).
 */
public enum CslSchemeScopeEnum {
    /**
     * Only its creator sees the scheme.
     */
    ONESELF("2");

    private final String code;

    CslSchemeScopeEnum(String code) {
        this.code = code;
    }

    public static boolean isOneSelfScope(String scope) {
        return ONESELF.code.equals(scope);
    }
}
