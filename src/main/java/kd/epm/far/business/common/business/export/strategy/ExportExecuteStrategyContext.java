/*
 * Holds one IExport strategy and forwards both export overloads to it unchanged. Callers choose
 * the export behaviour by calling setExport before export.
 */
package kd.epm.far.business.common.business.export.strategy;

import java.io.IOException;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * 导出策略执行上下文
 */
public class ExportExecuteStrategyContext implements IExport {

    private IExport export;

    public void setExport(IExport export) {
        this.export = export;
    }

    @Override
    public String export(String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {

        // With no strategy set, export does nothing and returns null instead of throwing, so
        // callers must handle a null result.
        if(this.export!=null){
            return this.export.export(routeAppId,importTemplateId,formId,entityName,outputParams);
        }
        return null;
    }

    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        if(this.export!=null){
            return this.export.export(mainEntityType,routeAppId,importTemplateId,formId,entityName,outputParams);
        }
        return null;
    }
}
