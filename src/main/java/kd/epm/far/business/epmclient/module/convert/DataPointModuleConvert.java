/*
 * Converts a data point module to and from its shared middle form, PointShareModule, in both
 * directions. toModule builds a VAR base module through CommonConvertHelper, copies the dataset,
 * then fills a DataPointProperty from the layout expression and the number format, each only if
 * its node is present. toMiddle reverses this and builds new layout and format nodes on every
 * call. getTips returns an empty list, so this conversion reports no tips.
 */
package kd.epm.far.business.epmclient.module.convert;

import java.util.ArrayList;
import java.util.List;

import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.PointShareModule;
import kd.epm.far.business.epmclient.module.dto.BaseModule;
import kd.epm.far.business.epmclient.module.dto.DataPointModule;
import kd.epm.far.business.epmclient.module.dto.property.DataPointProperty;

public class DataPointModuleConvert implements IMiddleModuleConvert<PointShareModule, DataPointModule> {
    @Override
    public List<String> getTips() {
        return new ArrayList<>(0);
    }

    @Override
    public DataPointModule toModule(MiddleModuleInput input, PointShareModule source) {
        BaseModule baseModule = CommonConvertHelper.getBaseModule(ModuleEnum.VAR, source.info, input);
        DataPointModule module = new DataPointModule(baseModule);
        module.setDataSet(CommonConvertHelper.getDataSet(source.dataset));

        // The property is attached even when both layout and format are absent, leaving its
        // expression and number format at the property's defaults.
        DataPointProperty property = new DataPointProperty();
        if (source.layout != null) {
            property.setExpression(source.layout.expression);
        }
        if (source.format != null) {
            property.setNumberFormat(CommonConvertHelper.getNumberFormat(source.format.dataFormat));
        }
        module.setProperty(property);
        return module;
    }

    @Override
    public PointShareModule toMiddle(MiddleModuleInput input, DataPointModule source) {
        PointShareModule middle = new PointShareModule();
        middle.info = CommonConvertHelper.getModuleInfoNode(source, input);
        middle.dataset = CommonConvertHelper.getDataSetNode(source.getDataSet());

        // Unlike toModule, this direction creates the layout and format nodes unconditionally, so
        // the middle form always has both nodes for toModule to read back.
        middle.layout = new PointShareModule.LayoutNode();
        middle.layout.expression = source.getProperty().getExpression();
        middle.format = new PointShareModule.FormatNode();
        middle.format.dataFormat = CommonConvertHelper.getDataFormatNode(source.getProperty().getNumberFormat());
        return middle;
    }

}
