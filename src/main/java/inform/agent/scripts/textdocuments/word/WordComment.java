/*
 * Holds one Word comment's data as an object that scripts can use. Other code fills it through the
 * setters, and scripts read it through the tagged getters. Replies are further WordComment
 * instances kept in the public replies list and handed to scripts as a fresh array. The static
 * getCommentParaId reads the w14 paragraph id from a POI comment's first paragraph, so a comment
 * can be matched to a paragraph by that id.
 */
package inform.agent.scripts.textdocuments.word;

import inform.common.SmartScriptableObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFComment;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class WordComment extends SmartScriptableObject {
    private String id;
    private String paragraphId;
    private String text;
    private String context;
    private String author;
    private Date date;
    private boolean resolved;
    public boolean isReply;

    public WordComment(Scriptable scriptable) {
        // The given scope becomes the parent, so script name lookups on this object fall back to
        // it.
        setParentScope(scriptable);
    }

    public String getClassName() {
        return "WordComment";
    }

/*
    <function name="getId">
        <short-description>returns id of the comment(use it to find where the comment is in the document)</short-description>
    </function>
 */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParagraphId() {
        return paragraphId;
    }
    public void setParagraphId(String paragraphId) {
        this.paragraphId = paragraphId;
    }
/*
    <property name="author">
        <short-description>author of the comment</short-description>
    </property>
 */
    @FunctionTag
    public String getAuthor() {
        return author;
    }
    public void setAuthor(String author) {
        this.author = author;
    }
/*
    <property name="text">
        <short-description>text of the comment(i.e. your comment)</short-description>
    </property>
 */
    @FunctionTag
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }
/*
    <property name="context">
        <short-description>context of the comment(paragraph content)</short-description>
    </property>
 */
    @FunctionTag
    public String getContext() {
        return context;
    }
    public void setContext(String context) {
        this.context = context;
    }
/*
    <property name="date">
        <short-description>date of the comment, wow, now you can sort comments by date</short-description>
    </property>
 */
    @FunctionTag
    public Date getDate() {
        // Returns the stored Date itself, not a copy, so a caller that mutates it also changes
        // this comment's date.
        return date;
    }
    public void setDate(Date date) {
        this.date = date;
    }
/*
    <property name="isResolved">
        <short-description>flag indicating whether the comment is resolved or not</short-description>
    </property>
 */
    @FunctionTag
    public boolean isResolved() {
        return resolved;
    }
    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    /**
     * Public and mutable. Entries added here show up in later getReplies calls but not in arrays
     * that were already returned.
     */
    public List<WordComment> replies = new ArrayList<>();
/*
    <property name="replies">
        <short-description>replies to the comment</short-description>
    </property>
 */
    @FunctionTag
    public Object getReplies() {
        // toArray copies the list into a new array on each call, so scripts that edit the returned
        // array leave replies untouched.
        return new NativeArray(replies.toArray());
    }

    // reads the w14:paraId attribute of the comment's first paragraph
    public static String getCommentParaId(final XWPFComment comment) {
        // Stays empty when the comment has no paragraphs or when the first paragraph lacks the
        // attribute.
        String id = "";
        if(comment.getParagraphs().isEmpty())
            return id;
        CTP paragr = comment.getParagraphs().get(0).getCTP();
        Node node = paragr.getDomNode();
        // DOM returns null attributes for nodes that are not elements, hence the null check before
        // the lookup.
        NamedNodeMap map = node.getAttributes();
        // The lookup is by namespace URI and local name, so it matches whatever prefix the XML
        // binds to that namespace.
        Node w14paraId = map == null ? null : map.getNamedItemNS(WordDocument.W14_NAMESPACE, "paraId");
        if(w14paraId != null) {
            id = w14paraId.getNodeValue();
        }
        return id;
    }
}
