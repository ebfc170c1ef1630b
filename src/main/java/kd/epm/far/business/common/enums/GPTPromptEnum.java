/*
 * Defines the two prompt kinds, each with a number and a name whose resources sit under the
 * fi-bcm-business project rather than epm-far-business.
 */
package kd.epm.far.business.common.enums;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public enum GPTPromptEnum {

    Text("gpttext", new MultiLangEnumBridge("语言风格GPT","GPTPromptEnum_Text","fi-bcm-business")),
    Module("gptmodule", new MultiLangEnumBridge("组件转换GPT","GPTPromptEnum_Module","fi-bcm-business")),
    ;

    private final String number;

    private final MultiLangEnumBridge nameBridge;

    GPTPromptEnum(String number,MultiLangEnumBridge nameBridge) {
        this.number = number;
        this.nameBridge = nameBridge;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Resolves the name through the bridge on each call.
     */
    public String getName(){
        return nameBridge.loadKDString();
    }


}
