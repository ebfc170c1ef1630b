/*
 * Names one piece of metadata chosen for a dataset by its ID and a type code. The nested
 * MetadataTypeEnum pairs each type code with a name and looks an entry up by either value.
 */
package kd.epm.far.business.common.dataset.dto;

import java.io.Serializable;

/**
 * @Description: 选择元数据清单数据
 */
public class DatasetMetadataVo implements Serializable {

    /** 元数据类型 */
    private String metadataType;

    /** 元数据ID */
    private Long metadataId;

    public DatasetMetadataVo() {
    }

    /**
     * Takes the ID first and the type second, the reverse of the field order, so take care with
     * argument order when calling it.
     */
    public DatasetMetadataVo(Long metadataId, String metadataType) {
        this.metadataType = metadataType;
        this.metadataId = metadataId;
    }

    public String getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(String metadataType) {
        this.metadataType = metadataType;
    }

    public Long getMetadataId() {
        return metadataId;
    }

    public void setMetadataId(Long metadataId) {
        this.metadataId = metadataId;
    }


    /**
     * ENTITY has code "1" and TABLE has code "2"; the metadataType field is expected to hold one
     * of these codes.
     */
    public enum MetadataTypeEnum {

        ENTITY("1", "ENTITY"),
        TABLE("2", "TABLE");


        private String type;
        private String number;

        MetadataTypeEnum(String type, String number) {
            this.type = type;
            this.number = number;
        }

        public String getType() {
            return type;
        }

        public String getNumber() {
            return number;
        }


        /**
         * Matches the name without regard to case, so "table" gives TABLE. An unknown name or null
         * gives null, not an exception.
         */
        public static MetadataTypeEnum getMetaEnumByNumber(String number) {
            for (MetadataTypeEnum value : values()) {
                if (value.getNumber().equalsIgnoreCase(number)) {
                    return value;
                }
            }
            return null;
        }


        /**
         * Matches the code exactly, so "1" gives ENTITY and " 1" gives null; null input also gives
         * null.
         */
        public static MetadataTypeEnum getMetaEnumByType(String type) {
            for (MetadataTypeEnum value : values()) {
                if (value.getType().equals(type)) {
                    return value;
                }
            }
            return null;
        }
    }

}
