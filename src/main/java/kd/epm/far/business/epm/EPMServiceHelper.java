/*
 * Reads rows and field lists from a data model through the epdm DataModelService, called by
 * dispatch. queryResult first has getQueryId turn property numbers and filters into a request and
 * obtain a query id. It then calls queryData for the first page and keeps calling the service with
 * that same id up to the pager's last page, joining the rows. getField instead reads the model's
 * number and type from epdm_dm and asks the service for its field details. Every public path wraps
 * failures in KDBizException, keeping the message or replacing it with a localized one.
 */
package kd.epm.far.business.epm;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.far.business.common.dataset.dto.DatasetFilterVo;
import kd.epm.far.business.common.dataset.dto.DatasetPropertyVo;
import kd.epm.far.business.eb.EbServiceHelper;
import kd.epm.far.business.epm.dto.EPMVoucherFieldVo;
import kd.epm.far.business.epm.dto.EPMVoucherQueryVo;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class EPMServiceHelper
{
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, EPMServiceHelper.class);

    /**
     * Response codes are compared with this, and any other code throws a KDBizException carrying
     * the response message.
     */
    private static final int SUCCESS_CODE = 200;

    /**
     * The query id must come first, since every page fetch passes only that id. queryData returns
     * null when the first page has no rows, which yields an empty list here; a missing pager, or a
     * first page that is already the last, returns just that page.
     */
    public static List<Map<String,Object>> queryResult(String number, List<DatasetPropertyVo> properties) {
        try {


            EPMVoucherQueryVo queryResult = getQueryId(number,properties);
            Long queryId = queryResult.getQueryId();

            EPDMDataResponse<List<Map<String, Object>>> response = queryData(queryId);
            if (Objects.isNull(response)) {
                return Collections.emptyList();
            }
            EPDMDataResponse.Pager pager = response.getPager();
            if (Objects.isNull(pager)) {
                return returnData(response);
            }
            if (pager.getPage() == pager.getLast()) {
                return returnData(response);
            }

            // Sized by the pager's total row count, then seeded with the first page.
            List<Map<String, Object>> returnList = Lists.newArrayListWithExpectedSize(pager.getTotal());
            returnList.addAll(response.getData());

            // Fetches the remaining pages in order; for example, page 1 with last 3 makes two more
            // calls, for i = 2 and i = 3, each passing only the query id.
            for (int i = pager.getPage() + 1; i <= pager.getLast(); i++) {

                response = (EPDMDataResponse<List<Map<String, Object>>>)DispatchServiceHelper.invokeBizService("epm", "epdm", "DataModelService", "queryData", new Object[]{queryId});
                // These calls bypass queryData's code check; a null response, or null data (which
                // also logs the message and page index), ends the loop early and returns the rows
                // gathered so far.
                if (Objects.isNull(response)) {
                    return returnList;
                }
                if (!Objects.nonNull(response.getData())) {
                    log.error(response.getMessage());
                    log.error("epm curPage:"+i);
                    return returnList;
                }
                returnList.addAll(response.getData());
            }
            return returnList;
        } catch (KDBizException actual) {
            throw new KDBizException(actual.getMessage());
        } catch (Throwable t) {
            log.error("epm getResult error: " + t.getMessage());
            log.error(t.getMessage(), t);

            throw new KDBizException(ResManager.loadKDString("获取凭证池数据异常。", "EpmServiceHelper_2", "epm-far-business"));
        }

    }

    /**
     * Turns null data into an empty list, so callers never get null.
     */
    private static List<Map<String, Object>> returnData(EPDMDataResponse<List<Map<String, Object>>> response) {
        if(Objects.nonNull(response.getData())){
            return response.getData();
        }
        return Collections.emptyList();
    }

    /**
     * Builds the request with a page size of 1000 and app far, selecting every property's number.
     * Each property that has filters adds one EPDMFilter: its first filter sets the field,
     * condition and value, and each later filter becomes an entry in that filter's or list.
     * Filters on one property are therefore alternatives, while filters on different properties
     * are separate list entries.
     */
    private static EPMVoucherQueryVo getQueryId(String number,List<DatasetPropertyVo> properties) {
        int size = 1000;

        // Declared outside the try so the catch can log the request JSON; it stays empty if
        // failure comes before serialization.
        String paramJson = "";
        try {
            List<EPDMFilter> filterVos = Lists.newArrayListWithExpectedSize(16);

            List<String> selectFields =Lists.newArrayListWithExpectedSize(properties.size());

            for (DatasetPropertyVo property : properties) {
                String field = property.getNumber();
                selectFields.add(field);
                if (CollectionUtils.isNotEmpty(property.getFilters())) {
                    EPDMFilter filterVo = new EPDMFilter();
                    for (int i=0;i<property.getFilters().size();i++) {
                        DatasetFilterVo vo=property.getFilters().get(i);
                        if (i==0) {
                            filterVo.setField(field);
                            filterVo.setQcp(vo.getCondition());
                            // For the in condition, semicolon-separated values become
                            // comma-separated, for example a;b;c turns into a,b,c; other
                            // conditions keep the value unchanged.
                            if (StringUtils.equals("in",filterVo.getQcp())) {
                                filterVo.setValue(vo.getValue().replace(";", ","));
                            }else{
                                filterVo.setValue(property.getFilters().get(i).getValue());
                            }
                        }else {
                            EPDMFilter orFilterVo = new EPDMFilter();
                            orFilterVo.setField(field);
                            orFilterVo.setQcp(vo.getCondition());
                            if (StringUtils.equals("in",orFilterVo.getQcp())) {
                                orFilterVo.setValue(vo.getValue().replace(";", ","));
                            }else{
                                orFilterVo.setValue(property.getFilters().get(i).getValue());
                            }

                            // The first alternative creates the or list and later ones append to
                            // it.
                            if (CollectionUtils.isNotEmpty(filterVo.getOr())) {
                                filterVo.getOr().add(orFilterVo);
                            }else{
                                filterVo.setOr(Lists.newArrayList(orFilterVo));
                            }
                        }
                    }
                    filterVos.add(filterVo);
                }
            }

            EPDMDataRequest request = new EPDMDataRequest();

            request.setModel(number);
            request.setSize(size);
            request.setApp("far");
            request.setSelectFields(selectFields);
            request.setFilters(filterVos);
            paramJson = JSON.toJSONString(request);

            EPDMDataResponse<Map<String,Object>> result = (EPDMDataResponse<Map<String,Object>>)DispatchServiceHelper.invokeBizService("epm", "epdm", "DataModelService", "getQueryId", new Object[]{request});
            if (Objects.isNull(result)) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%s”接口,未获取到结果。", "EpmServiceHelper_5", "epm-far-business"), "getQueryId"));
            }

            if (!Objects.equals(Integer.valueOf(SUCCESS_CODE), Integer.valueOf(result.getCode()))) {
                throw new KDBizException(result.getMessage());
            }

            EPMVoucherQueryVo returnVo = new EPMVoucherQueryVo();
            // The query id is read from the qid entry of the response data and converted with
            // LongUtil.
            returnVo.setQueryId(LongUtil.toLong(result.getData().get("qid")));

            return returnVo;
        } catch (KDBizException actual) {
            throw new KDBizException(actual.getMessage());
        } catch (Throwable t) {
            log.error("epm getQueryId error: " + paramJson);
            log.error(t.getMessage(), t);
            throw new KDBizException(ResManager.loadKDString("获取凭证池查询ID异常。", "EpmServiceHelper_3", "epm-far-business"));
        }

    }

    /**
     * Fetches one page for the query id. A null response or a code other than 200 throws, and
     * because the catch takes every throwable, including those, the caller always sees the same
     * generic localized message. Empty or null page data returns null instead of the response,
     * which queryResult treats as no rows.
     */
    private static EPDMDataResponse<List<Map<String, Object>>> queryData(Long queryId) {
        try {
            EPDMDataResponse<List<Map<String, Object>>>  result =  (EPDMDataResponse<List<Map<String, Object>>>)DispatchServiceHelper.invokeBizService("epm", "epdm", "DataModelService", "queryData", new Object[]{queryId});

            if (Objects.isNull(result)) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%s”接口,未获取到结果。", "EpmServiceHelper_5", "epm-far-business"), "queryData"));
            }
            if (!Objects.equals(Integer.valueOf(SUCCESS_CODE), Integer.valueOf(result.getCode()))) {
                throw new KDBizException(result.getMessage());
            }
            List<Map<String, Object>> datas = result.getData();
            if (CollectionUtils.isEmpty(datas)) {
                return null;
            }
            if (!Objects.isNull(result.getPager())) {
                return result;
            }
            return result;
        } catch (Throwable t) {
            log.error("epm queryData error: " + queryId);
            log.error(t.getMessage(), t);
            throw new KDBizException(ResManager.loadKDString("获取凭证池数据异常。", "EpmServiceHelper_2", "epm-far-business"));
        }
    }

    /**
     * Looks up the epdm_dm record by id for its number and type number, sends id, number and type
     * to the service's query method, and maps each details entry's field, label and data_type onto
     * a field object. The id is converted to a string before the try, so a null id throws a
     * NullPointerException that is not wrapped.
     */
    public static List<EPMVoucherFieldVo> getField(Long id) {
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
        params.put("id", id.toString());
        try {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("epdm_dm", "number,type.number", new QFilter[]{new QFilter("id", "=", id)});
            if (Objects.isNull(dynamicObject)) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%s”接口,未获取到结果。", "EpmServiceHelper_5", "epm-far-business"), "query_epdm_dm".concat(String.valueOf(id))));
            }
            params.put("number", dynamicObject.getString("number"));
            params.put("type", dynamicObject.getString("type.number"));
            Map<String,Object> result = (Map<String,Object>)DispatchServiceHelper.invokeBizService("epm", "epdm", "DataModelService", "query", new Object[]{params});
            if (Objects.isNull(result)) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%s”接口,未获取到结果。", "EpmServiceHelper_5", "epm-far-business"), "query"));
            }
            if (Objects.isNull(result.get("details"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%s”接口,未获取到结果。", "EpmServiceHelper_5", "epm-far-business"), "query"));
            }
            // Each detail must hold non-null field, label and data_type values; a missing one
            // throws inside the loop and surfaces as the generic field error message.
            List<Map<String, Object>> details = (List)result.get("details");
            List<EPMVoucherFieldVo> returnList = Lists.newArrayListWithExpectedSize(details.size());
            for (Map<String, Object> detail : details) {
                EPMVoucherFieldVo fieldVo = new EPMVoucherFieldVo();
                fieldVo.setNumber(detail.get("field").toString());
                fieldVo.setName(detail.get("label").toString());
                fieldVo.setType(detail.get("data_type").toString());
                returnList.add(fieldVo);
            }
            return returnList;
        } catch (KDBizException actual) {
            throw new KDBizException(actual.getMessage());
        } catch (Throwable t) {
            log.error("epm getField error: ".concat(String.valueOf(id)));
            log.error(t.getMessage(), t);
            throw new KDBizException(ResManager.loadKDString("获取凭证池模型字段异常。", "EpmServiceHelper_1", "epm-far-business"));
        }
    }

}
