/*
 * Holds one entity and process pair with the set of currency codes that goes with it. It is a
 * plain bean, so each field stays null until its setter runs.
 */
package kd.epm.far.business.bcm.dto;

import java.util.Set;

/**
 * One (entity, process) pair with its currencies, as the consolidation service returns it.
 */
public class BCMCurrencyDto {
    private String entity;
    private String process;
    private Set<String> currencyList;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public Set<String> getCurrencyList() {
        return currencyList;
    }

    /**
     * Keeps the caller's set itself rather than a copy, so later changes to that set show through
     * getCurrencyList.
     */
    public void setCurrencyList(Set<String> currencyList) {
        this.currencyList = currencyList;
    }
}
