/*
 * Chooses the parameter handler for a raw formula string. The inherited IDataFormula methods split
 * the string into quoted parameters. The first parameter is unquoted and looked up as a
 * FormulaEnumType, and the matching handler is built from the whole parameter list, with each type
 * and its _MUTI variant sharing one handler. Any failure is logged and rethrown as
 * InvalidFormulaException: formula errors keep their own code, and anything else gets CODE_299.
 */
package kd.epm.far.business.common.dataset.formulaengine;

import java.util.List;

import kd.epm.far.business.common.dataset.formulaengine.exception.FormulaError;
import kd.epm.far.business.common.dataset.formulaengine.exception.InvalidFormulaException;
import kd.epm.far.business.common.dataset.formulaengine.paramhandler.AbsParamHandler;
import kd.epm.far.business.common.dataset.formulaengine.paramhandler.CmExParamHandlerImp;
import kd.epm.far.business.common.dataset.formulaengine.paramhandler.CmParamHandlerImp;
import kd.epm.far.business.common.dataset.formulaengine.paramhandler.EPMVoucherParamHandlerImp;
import kd.epm.far.business.common.dataset.formulaengine.paramhandler.EbParamHandlerImp;
import kd.epm.far.business.common.dataset.formulaengine.paramhandler.ISCParamHandlerImp;
import kd.epm.far.business.common.dataset.formulaengine.paramhandler.RptParamHandlerImp;
import kd.epm.far.business.common.dataset.formulaengine.util.FormulaEnumType;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class FormulaStrategy implements IDataFormula {
	
	private final WatchLogger logger = BcmLogFactory.getWatchLogInstance(this.getClass());

	
	public AbsParamHandler getStrategy(String paramJson) throws InvalidFormulaException ,Exception{
		AbsParamHandler absParamHandler = null;
		try {
		List<String> params = beforeResolve(paramJson);
		// params.get(0) cannot fail for lack of elements because beforeResolve rejects an empty
		// chunk list; for the input "CM","x" the lookup key is CM.
		FormulaEnumType dataType = FormulaEnumType.getFormulaEnumByNumber(removeDoubleQuotes(params.get(0)));
		switch (dataType) {
		case CM:
		case CM_MUTI:
			absParamHandler = new CmParamHandlerImp(params);
			break;
		case RPT:
		case RPT_MUTI:
			absParamHandler = new RptParamHandlerImp(params);
			break;
		case CM_EXT:
		case CM_EXT_MUTI:
			absParamHandler = new CmExParamHandlerImp(params);
			break;
		case EB:
		case EB_MUTI:
			absParamHandler = new EbParamHandlerImp(params);
			break;
		case ISC:
		case ISC_MUTI:
			absParamHandler = new ISCParamHandlerImp(params);
			break;
		case EPDM:
		case EPDM_MUTI:
			absParamHandler = new EPMVoucherParamHandlerImp(params);
			break;
		// A type the enum knows but no case covers ends here with CODE_201; the catch below then
		// wraps that exception once more.
		default:
			throw new InvalidFormulaException(
					FormulaError.CODE_201.getCode(),
					String.format( FormulaError.CODE_201.getMsg(), dataType.getNumber()));
		}
		
	} catch (InvalidFormulaException e) {
		// Catching InvalidFormulaException before Exception keeps parse errors out of the generic
		// branch, so their original code and text survive the wrap.
		logger.error(String.format("FormulaStrategy.getStrategy-InvalidFormulaException--%s",e));
		throw new InvalidFormulaException(e);
	}catch(Exception e) {
		logger.error(String.format("FormulaStrategy.getStrategy-Exception--%s",e));
		// Any other exception, for example one from a handler constructor, is reported under the
		// catch-all code with the cause attached.
		throw new InvalidFormulaException(FormulaError.CODE_299.getCode(), e);
	}
		// Reached only after a case has assigned a new handler, so the result is never null.
		return absParamHandler;
	}

}
