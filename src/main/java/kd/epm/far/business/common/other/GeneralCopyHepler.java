/*
 * Copies a disclosure variable or template under a new number and name. openWindow opens the
 * fidm_data_copy form modally over the caller's page with a CopyFormParam and registers the
 * calling plugin for its close callback. copyData validates the input, rejects a number already
 * used in the same model, calls the matching copy helper and returns a CopyFormResult holding the
 * input and the new id.
 */
package kd.epm.far.business.common.other;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.DisclosureCopyEnum;
import kd.epm.far.business.common.other.dto.CopyFormParam;
import kd.epm.far.business.common.other.dto.CopyFormResult;
import kd.epm.far.business.common.util.FarNumberRule;
import kd.epm.far.business.common.util.ResultInfo;
import kd.epm.far.business.fidm.base.DisclosureFormHelper;
import kd.epm.far.business.fidm.chapter.DisclosureCopyHelper;
import kd.epm.far.business.fidm.template.DisclosureTemplateCopyHelper;

public class GeneralCopyHepler {


    /**
     * Builds the parameter from the model id, the enum's type code and the source id, leaving the
     * initial number and name unset, then delegates to the other overload.
     */
    public static void openWindow(IFormView view, IFormPlugin plugin, Long dmModelId, DisclosureCopyEnum copyEnum, Long sourceId, String title) {
        CopyFormParam formParam = new CopyFormParam();
        formParam.setDmModelId(dmModelId);
        formParam.setType(copyEnum.getType());
        formParam.setSoucreId(sourceId);
        openWindow(view, plugin, title, formParam);
    }

    public static void openWindow(IFormView view, IFormPlugin plugin, String title, CopyFormParam formParam) {
        String formId = "fidm_data_copy";
        // DisclosureFormHelper turns formParam into the show parameter; form id, parent page,
        // modal style and caption are set on it afterwards.
        FormShowParameter formShowParameter = DisclosureFormHelper.createFormParam(formParam);
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(view.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(title);
        // The close callback goes back to plugin with the form id as its action id.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, formId);
        formShowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formShowParameter);
    }

    /**
     * Checks run in order: null parameter, then empty number or name, then FarNumberRule's number
     * check, each throwing a KDBizException before any data is read. The type string then picks
     * the branch, and any type other than Variable or Template also throws.
     */
    public static CopyFormResult copyData(CopyFormParam formParam, String newNumber, String newName) {
        if (formParam == null) {
            throw new KDBizException(ResManager.loadKDString("输入参数为空，请重新操作!", "DisclosureDataCopy_4", "epm-far-business", new Object[0]));
        } else {
            if (StringUtils.isEmpty(newNumber) || StringUtils.isEmpty(newName)) {
                throw new KDBizException(ResManager.loadKDString("请输入编码和名称。", "DisclosureDataCopy_2", "epm-far-business", new Object[0]));
            }
            ResultInfo resultInfo = FarNumberRule.checkGeneralNumber(newNumber);
            if (!resultInfo.isSuccess()) {
                throw new KDBizException(resultInfo.getMessage());
            }

            // The result echoes the input so the caller gets back model, type and source along
            // with newId.
            CopyFormResult formResult = new CopyFormResult();
            formResult.setInput(formParam);

            String type = formParam.getType();
            Long dmModelId = formParam.getDmModelId();
            Long sourceId = formParam.getSoucreId();

            if (DisclosureCopyEnum.Variable.getType().equals(type)) {
                // The duplicate check covers only records whose model is dmModelId, so the same
                // number in another model does not block the copy.
                QFilter qf = new QFilter("model", "=", dmModelId);
                qf.and("number", "=", newNumber);
                if (QueryServiceHelper.exists("fidm_disc_variable", qf.toArray())) {
                    throw new KDBizException(ResManager.loadKDString("已存在相同编码的数据，请修改。", "DisclosureDataCopy_1", "epm-far-business", new Object[0]));
                }
                Long newVarId = DisclosureCopyHelper.copyVariable(sourceId, newNumber, newName);
                formResult.setNewId(newVarId);
            } else if (DisclosureCopyEnum.Template.getType().equals(type)) {
                QFilter qf = new QFilter("model", "=", dmModelId);
                qf.and("number", "=", newNumber);
                if (QueryServiceHelper.exists("fidm_template", qf.toArray())) {
                    throw new KDBizException(ResManager.loadKDString("已存在相同编码的数据，请修改。", "DisclosureDataCopy_1", "epm-far-business", new Object[0]));
                }
                DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(sourceId, "fidm_template");
                // If the source template cannot be loaded, nothing is copied and the result is
                // still returned without error, with newId left null.
                if (templateDy != null) {
                    Long newTemplateId = DisclosureTemplateCopyHelper.copyTempalte(templateDy, newNumber, newName);
                    formResult.setNewId(newTemplateId);
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("未实现此实体复制业务。", "DisclosureDataCopy_3", "epm-far-business", new Object[0]));
            }

            return formResult;
        }
    }

}
