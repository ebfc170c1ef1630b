/*
 * Turns one change-type row into a serializable value that InvestServiceHelper can cache as a
 * Base64 string. The constructor reads the row's columns, fills a missing seq from the enum's
 * default order for default types, and leaves the related change-type number null if it can't be
 * read. The accessors then expose these values, with fallbacks for an empty change and a missing
 * related type.
 */
package kd.epm.far.business.bcm.invest;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.epm.far.common.common.enums.OrgBizChangeTypeEnum;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class ChangeTypeModel implements Serializable {
    private static final long                    serialVersionUID = 1L;
    private static final WatchLogger             LOG              = BcmLogFactory.getWatchLogInstance(ChangeTypeModel.class);


    private long id;
    private int seq;
    private String number;
    private String name;
    private boolean isdefault;
    private String change;
    private String relatedChangeType;//关联变动类型的number

    public ChangeTypeModel(DynamicObject changeTypeDy) {
        // A null row yields an object with id 0, seq 0 and null strings. InvestServiceHelper
        // relies on this when the newly-added type is missing.
        if(changeTypeDy==null)return;
        this.id = changeTypeDy.getLong("id");
        this.number = changeTypeDy.getString("number");
        this.name = changeTypeDy.getString("name");
        this.change = changeTypeDy.getString("change");
        this.seq = changeTypeDy.getInt("dseq");
        OrgBizChangeTypeEnum orgBizTypeEnum = OrgBizChangeTypeEnum.getEnumByValue4Rule(this.number);
        this.isdefault = changeTypeDy.getBoolean("isdefault");
        // A default type with no stored dseq takes its default order from the enum entry matched
        // by number. Non-default types keep 0.
        if (this.seq == 0 && isdefault && orgBizTypeEnum != null) {
            this.seq = orgBizTypeEnum.getDefaultDseq();
        }
        // The related number is read through a reference path, which can throw if the row was
        // loaded without that property. The error is logged and the field stays null.
        try {
            this.relatedChangeType = changeTypeDy.getString("relatedchangetype.number");
        } catch (Throwable t) {
            LOG.error(t);
        }
    }

    public long getId() {
        return id;
    }

    public String name() {
        return name;
    }

    public boolean isdefault() {
        return isdefault;
    }

    public String change() {
        // An empty or null change reads as "0".
        return StringUtils.isEmpty(change) ? "0" : change;
    }

    public int seq() {
        return seq;
    }

    public String number() {
        return number;
    }

    public String relatedChangeType() {
        return relatedChangeType;
    }

    public String getRealChangeType() {
        // Without a related type, the type counts as itself.
        return relatedChangeType == null ? this.number : this.relatedChangeType;
    }

    /**
     * Returns this so callers can renumber and chain in one expression.
     */
    public ChangeTypeModel setSeq(int seq) {
        this.seq = seq;
        return this;
    }

}
