/*
 * Holds character formatting for one run of Word text as plain fields that scripts read through
 * the property getters and change through the function setters; nothing here writes to a document
 * itself. The color setters accept any value that WordDocument.parseColor understands and store it
 * as a six-digit lowercase hex string. The copy constructor duplicates another font through the
 * same setters, except for the colors, whose hex strings are copied as they are, and underline
 * patterns are copied only when they lie in 1..18. Unset fields keep their Java defaults: false, null and 0.
 */
package inform.agent.scripts.textdocuments.word;

import inform.common.SmartScriptableObject;

import org.odftoolkit.odfdom.type.Color;

/*
    <class name="WordFont">
        <short-description>Character formatting properties</short-description>
    </class>
 */
public class WordFont extends SmartScriptableObject
{
    /**
     * The owning document becomes the parent scope, and every field starts at its Java default.
     */
    public WordFont(WordDocument wordDocument) {
        setParentScope(wordDocument);
    }
    /*
        WordFont constructor
     */
    public WordFont(WordDocument wordDocument, WordFont clonedFont ) {
        // Passing null gives the same all-default font as the one-argument constructor. Otherwise
        // every property is copied from clonedFont.
        setParentScope(wordDocument);
        if(clonedFont != null)
            cloneFontFrom(clonedFont);
    }
    /*
        Returns the name of the class for internal use
    */
    public String getClassName() {
        return "WordFont";
    }
    /*
       <ignore>true</ignore>
       <property name="bold">
           <short-description>Specifies if characters should use a bold font weight.</short-description>
           <description>Specifies if characters should use a bold font weight.</description>
       </property>
    */
    private boolean isBold;
    @PropertyTag
    public boolean getBold() {
        return isBold;
    }
    @FunctionTag
    public void setBold(boolean value) {
        isBold = value;
    }
    /*
       <ignore>true</ignore>
       <property name="isCapitalized">
           <short-description>Specifies whether the text will be capitalized for display.</short-description>
           <description>Specifies whether the text will be capitalized for display.</description>
       </property>
    */
    private boolean isCapitalized;
    @PropertyTag
    public boolean getIsCapitalized() { return isCapitalized; }
    @FunctionTag
    public void setCapitalized(boolean value) {
        isCapitalized = value;
    }
    /*
       <ignore>true</ignore>
       <property name="isItalic">
           <short-description>Specifies if characters should be oblique.</short-description>
           <description>Specifies if characters should be oblique.</description>
       </property>
    */
    private boolean isItalic;
    @PropertyTag
    public boolean getIsItalic() { return isItalic; }
    @FunctionTag
    public void setItalic(boolean value) {
        isItalic = value;
    }
    /*
       <ignore>true</ignore>
       <property name="fontFamily">
           <short-description>Specifies the font family to use for displaying characters.</short-description>
           <description>Specifies the font family to use for displaying characters.</description>
       </property>
    */
    private String fontFamily;
    @PropertyTag
    public String getFontFamily() {
        return fontFamily;
    }
    @FunctionTag
    public void setFontFamily(String value) {
        fontFamily = value;
    }
    /*
       <ignore>true</ignore>
       <property name="fontSize">
           <short-description>Specifies the Font Height or Font Size to use for this element.</short-description>
           <description>Specifies the Font Height or Font Size to use for this element.</description>
       </property>
    */
    private int fontSize;
    @PropertyTag
    public int getFontSize() {
        return fontSize;
    }
    @FunctionTag
    public void setFontSize(int value) {
        // Stored as given, with no range check; zero is also the value of a font whose size was
        // never set.
        fontSize = value;
    }
    /*
       <ignore>true</ignore>
       <property name="color">
           <short-description>Specifies the color to use for this element.</short-description>
           <description>Specifies the color to use for this element.</description>
       </property>
    */
    private String color;
    @PropertyTag
    public String getColor() {
        // Returns hex text rather than the object given to setColor, so reading and writing color
        // differ in type.
        return color;
    }
    @FunctionTag
    public void setColor(Object value) {
        // Accepts any value parseColor accepts; the parsed color is reduced to its AWT channels
        // before formatting.
        Color colorParam = WordDocument.parseColor(value);
        java.awt.Color tmpRGB = colorParam.getAWTColor();
        color = String.format("%02x%02x%02x", tmpRGB.getRed(), tmpRGB.getGreen(), tmpRGB.getBlue());
    }
    /*
       <ignore>true</ignore>
       <property name="underline">
           <short-description>Specifies what kind of line underlines this element.</short-description>
           <description>Specifies what kind of line underlines this element.</description>
       </property>
    */
    private int underlinePattern;
    /**
     * Returns the raw pattern number; no mapping to a named style happens here.
     */
    @PropertyTag
    public int getUnderline() {
        return underlinePattern;
    }
    @FunctionTag
    public void setUnderline(int value) {
        // Stored as given; only cloneFontFrom limits the range, copying just 1..18.
        underlinePattern = value;
    }
    /*
       <ignore>true</ignore>
       <property name="underlineColor">
           <short-description>Specifies the kind of color underlines this element.</short-description>
           <description>Specifies the kind of color underlines this element.</description>
       </property>
    */
    private String underlineColor;
    @PropertyTag
    public String getUnderlineColor() {
        return underlineColor;
    }
    @FunctionTag
    public void setUnderlineColor(Object value) {
        Color colorParam = WordDocument.parseColor(value);
        java.awt.Color tmpRGB = colorParam.getAWTColor();
        // Each channel becomes two lowercase hex digits, so red 255, green 128 and blue 0 give
        // ff8000.
        underlineColor = String.format("%02x%02x%02x", tmpRGB.getRed(), tmpRGB.getGreen(), tmpRGB.getBlue());
    }
    /*
       <ignore>true</ignore>
       <property name="isStrikeThrough">
           <short-description>Specifies the kind of line through this element.</short-description>
           <description>Specifies the kind of line through this element.</description>
       </property>
    */
    private boolean isStrikeThrough;
    @PropertyTag
    public boolean getIsStrikeThrough() {
        return isStrikeThrough;
    }
    @FunctionTag
    public void setStrikeThrough(boolean value) {
        isStrikeThrough = value;
    }
    /*
       <ignore>true</ignore>
       <property name="textHighlightColor">
           <short-description>Specifies the highlight color behind the text.</short-description>
           <description>Specifies the highlight color behind the text.</description>
       </property>
    */
    private String textHighlightColor;
    @PropertyTag
    public String getTextHighlightColor() {
        return textHighlightColor;
    }
    @FunctionTag
    public void setTextHighlightColor(String value) {
        // Unlike the color setters, the highlight value is kept verbatim without parsing.
        textHighlightColor = value;
    }
    /*
       <ignore>true</ignore>
       <property name="isVanish">
           <short-description>Specifies that the text is (logically) deleted in the document.</short-description>
           <description>Specifies that the text is (logically) deleted in the document.</description>
       </property>
    */
    private boolean isVanish;
    @PropertyTag
    public boolean getIsVanish() {
        return isVanish;
    }
    @FunctionTag
    public void setVanish(boolean value) {
        isVanish = value;
    }

    /**
     * Copies through the public setters, so the underline pattern is filtered; the colors are
     * copied as hex strings, which parseColor does not read.
     */
    private void cloneFontFrom(WordFont clonedFont) {
        if(clonedFont == null)
            return;
        setBold(clonedFont.getBold());
        setCapitalized(clonedFont.getIsCapitalized());
        setItalic(clonedFont.getIsItalic());
        setFontFamily(clonedFont.getFontFamily());
        setFontSize(clonedFont.getFontSize());
        // getColor returns the stored hex string (or null), so it is copied, not parsed again.
        color = clonedFont.getColor();
        if(clonedFont.getUnderline() <= 0 || clonedFont.getUnderline() >= 19) {
            // underline patterns outside 1..18 are left unset
        } else {
            // A source pattern of 5 is copied, while 0 or 19 leaves this font at its default 0.
            setUnderline(clonedFont.getUnderline());
        }
        underlineColor = clonedFont.getUnderlineColor();
        setStrikeThrough(clonedFont.getIsStrikeThrough());
        // Copied verbatim, since setTextHighlightColor does no parsing.
        setTextHighlightColor(clonedFont.getTextHighlightColor());
        setVanish(clonedFont.getIsVanish());
    }
}
