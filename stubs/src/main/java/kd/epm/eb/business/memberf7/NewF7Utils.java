// Stand-in for the budget product's member picker: builds its parameter and shows the picker form on the view.
package kd.epm.eb.business.memberf7;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class NewF7Utils {
    /** The dimension (epm_dimension row: id, number, name), or null. */
    public static DynamicObject getDimension(Long dimensionId) {
        return QueryServiceHelper.queryOne("epm_dimension", "id,number,name", new QFilter[]{new QFilter("id", "=", dimensionId)});
    }

    public static MemberF7Parameter multipleF7(Long modelId, Object dimension, String returnClassName) {
        return new MemberF7Parameter(modelId, dimension, returnClassName, false);
    }

    public static MemberF7Parameter multipleF8(Long modelId, Object dimension, String returnClassName) {
        return new MemberF7Parameter(modelId, dimension, returnClassName, true);
    }

    public static void openF7(IFormView view, MemberF7Parameter param, CloseCallBack callBack) {
        open(view, "epm_memberf7", param, callBack);
    }

    public static void openF8(IFormView view, MemberF7Parameter param, CloseCallBack callBack) {
        open(view, "epm_memberf8", param, callBack);
    }

    /** Shows the picker form modally; the parameter goes in custom param "f7param". */
    private static void open(IFormView view, String formId, MemberF7Parameter param, CloseCallBack callBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("f7param", param);
        p.setCloseCallBack(callBack);
        view.showForm(p);
    }
}
