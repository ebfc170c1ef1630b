/*
 * Pairs one piece of a split template, held as a parsed WordRootNode tree, with the file name it
 * belongs to. Both fields are null until set.
 */
package kd.epm.far.business.fidm.template.convert.dto;

import java.io.Serializable;

import kd.epm.far.business.fidm.word.dto.WordRootNode;

/**
 * 拆分后的模板内容
 */
public class TemplateContentNodeDto implements Serializable {
    private WordRootNode content;
    private String fileName;

    public WordRootNode getContent() {
        return content;
    }

    public void setContent(WordRootNode content) {
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
