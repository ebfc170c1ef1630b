package kd.epm.far.common.common;

/**
 * Numbers of the preset consolidation (BCM) dimensions.
 */
public class PresetConstant {

    public static final String ENTITY_DIM = "Entity";
    public static final String PERIOD_DIM = "Period";
    public static final String FY_DIM = "Year";
    public static final String SCENE_DIM = "Scenario";
}
