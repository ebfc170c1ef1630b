/*
 * Extracts plain text from an abstract paragraph node by concatenating its text children, with an
 * overload that truncates the result to a maximum length.
 */
package kd.epm.far.business.fidm.word.helper;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;

/**
 * 段落帮助类
 */
public class WordParagraphNodeHelper {



    /**
     * 获取段落文字
     *
     * @param paragraphNode 段落
     * @return 文字
     */
    public static String getString(WordParagraphNode paragraphNode){
        // Null gives an empty string instead of null.
        if(paragraphNode == null){
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Only direct WordTextNode children count; other child types and null contents are
        // skipped.
        for(WordNode textWordnNode : paragraphNode.getChilds()){
            if(textWordnNode instanceof WordTextNode){
               WordTextNode textNode = (WordTextNode)textWordnNode;
               if(textNode.getContent() != null){
                   sb.append(textNode.getContent());
               }
            }
        }
        return sb.toString();
    }


    /**
     * 获取段落文字
     *
     * @param paragraphNode 段落
     * @return 文字
     */
    public static String getString(WordParagraphNode paragraphNode,int maxSize){
        String content = getString(paragraphNode);
        if(StringUtils.isEmpty(content)){
            return content;
        }
        // Text shorter than maxSize is returned whole; otherwise it is cut to exactly maxSize
        // characters, e.g. "abcdefg" with maxSize 5 gives "abcde".
        if( content.length() < maxSize){
            return content;
        }
        return content.substring(0,maxSize);
    }

}
