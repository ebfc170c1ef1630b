/*
 * Contract for export strategies: both overloads return a String result for a route app, an import
 * template, a form and an entity, and one of them also takes the entity's MainEntityType.
 */
package kd.epm.far.business.common.business.export.strategy;

import java.io.IOException;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * 导出策略接口
 */
public interface IExport {

    String export(String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException;

    String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException;
}
