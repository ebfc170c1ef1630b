/*
 * Builds the template dataset input from a DatasetDto. It rewrites the comma-separated dimension
 * expression with the inherited variable, range and current-member steps, then parses the
 * dataset's JSON data to read the template id and area. Each rewritten pair has its dimension
 * short number mapped to the consolidation model's full dimension number. Entity members are
 * gathered into orgs, and each other dimension must carry exactly one member, stored in dimMap.
 * All fields are filled by create, so the getters only return meaningful values after it has run.
 */
package kd.epm.far.business.common.dataset.calculate.dto;

import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.bcm.BCMDataReader;
import kd.epm.far.business.common.dataset.calculate.input.AbstractInput;
import kd.epm.far.business.common.dataset.dto.DatasetDataVo;
import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.util.DatasetExpressionHelper;
import kd.epm.far.business.common.enums.DisModelTypeEnum;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.common.common.enums.DimTypesEnum;

public class TemplateInput extends AbstractInput {


    /**
     * Full dimension number to its single member, filled by create for each non-entity pair of the
     * expression.
     */
    private Map<String, String> dimMap;

    private Long templateId;
    private String entendNumber;

    /**
     * Entity members in expression order; one entity pair may contribute several members.
     */
    private List<String> orgs;


    /**
     * Parsed form of the data JSON; create reads the template id and area from it.
     */
    private DatasetDataVo datasetDataVo;

    private String data;

    /**
     * The params array must hold at least two maps: the variable map in params[0] and the
     * current-member map (dimension to member set) in params[1]. Variables are substituted first,
     * so that values taken from them are seen by the range and current-member steps that follow.
     */
    public TemplateInput create(DatasetDto dto,Object ...params) {
        Long modelId = dto.getDataSrcId();
        DynamicObject bcmModel = BCMDataReader.getModel(modelId);
        String showNumber = bcmModel.getString("shownumber");
        String expression = dto.getExpression();
        expression = handleVars(expression,(Map) params[0]);
        expression = handleRange(modelId,expression);
        expression = handleCur(showNumber,expression, (Map) params[1]);
        data = dto.getData();

        datasetDataVo = com.alibaba.fastjson.JSON.parseObject(data, new TypeReference<DatasetDataVo>(){});

        templateId = datasetDataVo.getTemplate().getTemplateId();


        // Area "hasDim" means the template has no extend number. In that case entendNumber is
        // left cleared.
        entendNumber = null;
        if(!StringUtils.equals(datasetDataVo.getTemplate().getArea(), "hasDim")){
            entendNumber = datasetDataVo.getTemplate().getArea();
        }

        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(modelId,DisModelTypeEnum.CM.getType() );
        List<DimensionInfo> dimList = modelStrategyEx.getDim().getDimList();
        // Short number to full number for the model's dimensions; Collectors.toMap throws
        // IllegalStateException if two dimensions share a short number.
        Map<String, String> collect = dimList.stream().collect(Collectors.toMap(DimensionInfo::getShortNumber, DimensionInfo::getNumber));



        orgs = Lists.newArrayListWithExpectedSize(16);

        dimMap = Maps.newHashMapWithExpectedSize(16);
        String[] arrays = null;
        // String.split drops trailing empty pieces, and the emptiness check skips the rest, such
        // as the piece before a leading comma.
        List<String> dim2MemList = Lists.newArrayList(expression.split(","));
        for (String s : dim2MemList) {
            if(StringUtils.isEmpty(s)){
                continue;
            }
            arrays = DatasetExpressionHelper.splitDimAndMemb(s);

            String left =   collect.get(arrays[0]);
            String right = arrays[1];
            // Braces are stripped before splitting on ";", so "{A1;A2}" gives the members A1 and
            // A2, and a bare "A1" gives the single member A1.
            String para = right.startsWith("{") && right.endsWith("}") ? right.substring(1, right.length() - 1) : right;
            Collection<String> members = Arrays.asList(para.split(";"));
            // The entity dimension is recognised by its full number, not its short number.
            if(Objects.equals(DimTypesEnum.ENTITY.getNumber(),left)){
                orgs.addAll(members);
                continue;
            }
            if(members.size()>1){
                throw new KDBizException(ResManager.loadKDString("页面维参数暂不支持多选。",
                        "TemplateInput_1",
                        "epm-far-business", new Object[0]));
            }
            // At this point para holds exactly one member, with any braces already removed.
            dimMap.put(collect.get(arrays[0]),para);
        }

        return this;
    }

    public Map<String, String> getDimMap() {
        return dimMap;
    }

    public void setDimMap(Map<String, String> dimMap) {
        this.dimMap = dimMap;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    public String getEntendNumber() {
        return entendNumber;
    }

    public void setEntendNumber(String entendNumber) {
        this.entendNumber = entendNumber;
    }

}
