/*
 * Converts a table of contents module to and from the generic CommonShareModule. Only the module
 * info is carried across. toModule builds a TOC base module from that info, and toMiddle fills the
 * info node and tags the result with the TOC type so the shared form records which module it
 * holds.
 */
package kd.epm.far.business.epmclient.module.convert;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.CommonShareModule;
import kd.epm.far.business.epmclient.module.dto.BaseModule;
import kd.epm.far.business.epmclient.module.dto.TocModule;

public class TocModuleConvert implements IMiddleModuleConvert<CommonShareModule, TocModule> {

    @Override
    public List<String> getTips() {
        return new ArrayList<>(0);
    }

    @Override
    public TocModule toModule(MiddleModuleInput input, CommonShareModule source) {
        BaseModule baseModule = CommonConvertHelper.getBaseModule(ModuleEnum.TOC, source.info, input);
        return new TocModule(baseModule);
    }

    @Override
    public CommonShareModule toMiddle(MiddleModuleInput input, TocModule source) {
        CommonShareModule middle = new CommonShareModule();
        middle.info = CommonConvertHelper.getModuleInfoNode(source, input);
        middle.type = CommonShareModule.TypeEnum.TOC;
        return middle;
    }
}
