/*
 * Builds a DatasetDto from a formula's parameter list by handing each parameter to a processor
 * picked by its position. The constructor lets a subclass preset the shared dto and then fill the
 * processors list. getObject feeds the params through those processors, and getRes passes the
 * filled dto to DatasetUtil.getResult.
 */
package kd.epm.far.business.common.dataset.formulaengine.paramhandler;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.dataset.dto.DatasetDto;
import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.business.common.dataset.formulaengine.processor.abscommon.IParamProcessor;
import kd.epm.far.business.common.dataset.util.DatasetUtil;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public abstract class AbsParamHandler {
    protected static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbsParamHandler.class);

    List <String> params;
    DatasetDto dto = new DatasetDto();
    List <IParamProcessor> processors = new ArrayList <>(12);

    abstract void registerProcessors();

    /**
     * Field initializers have already run here, so dto and processors exist for both hooks.
     * Subclasses read params.get(0) inside those hooks, so a null or empty list fails at
     * construction, before checkProcessors can report it.
     */
    public AbsParamHandler(List <String> params) {
        this.params = params;
        buildBaseData();
        registerProcessors();
    }

    public DatasetDto getObject() throws Exception {
        long startTime = System.currentTimeMillis();
        logger.info(String.format("Far--AbsParamHandler--getObject--paramStr: %s", params.toString()));
        try {
            checkProcessors();
            // params[0] is the function name; each following param is handled by the processor registered at i - 1
            for (int i = 1; i < params.size() && i <= processors.size(); i++) {
                // The loop stops at the shorter side: with params ["CM", a, b] only the first two
                // processors run, and params past processors.size() are ignored.
                processors.get(i - 1).process(params.get(i), dto);
            }
        } catch (InvalidFormulaException e) {
            logger.error(String.format("AbsParamHandler.getObject-InvalidFormulaException--%s", e));
            throw new InvalidFormulaException(e);
        } catch (Exception e) {
            // Any other failure is rewrapped with CODE_299, so callers of getObject only receive
            // InvalidFormulaException.
            logger.error(String.format("AbsParamHandler.getObject-Exception--%s", e));
            throw new InvalidFormulaException(FormulaError.CODE_299.getCode(), e);
        }
        logger.info("Far--------AbsParamHandler----------costtimes:" + (System.currentTimeMillis() - startTime));
        return dto;
    }

    public Object getRes() throws Exception {
        return DatasetUtil.getResult(getObject());
    }

    public void checkProcessors() {
        if (params == null || params.isEmpty()) {
            throw new InvalidFormulaException(FormulaError.CODE_218.getCode(), FormulaError.CODE_218.getMsg());
        }
    }

    public void buildBaseData(){
    }
}
