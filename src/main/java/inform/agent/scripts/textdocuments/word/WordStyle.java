/*
 * Paragraph formatting for a script: font, alignment (a ParagraphAlignment code, 1..12),
 * indentations, line spacing and spacing before and after. Like WordFont it holds plain fields
 * that scripts read as properties and change through the setter functions; WordParagraph and
 * WordTable apply it.
 */
package inform.agent.scripts.textdocuments.word;

import inform.common.SmartScriptableObject;

public class WordStyle extends SmartScriptableObject {
	private static final long serialVersionUID = 1L;

	private final WordDocument wordDocument;
	private WordFont font;
	private int paragraphAlignment;
	private int indentationLeft;
	private int indentationRight;
	private double spacingBetween;
	private int spacingBefore;
	private int spacingAfter;

	public WordStyle(WordDocument wordDocument) {
		setParentScope(wordDocument);
		this.wordDocument = wordDocument;
	}

	/**
	 * A copy of the style, with a copy of its font.
	 */
	public WordStyle(WordDocument wordDocument, WordStyle style) {
		this(wordDocument);
		if (style.font != null) {
			font = new WordFont(wordDocument, style.font);
		}
		paragraphAlignment = style.paragraphAlignment;
		indentationLeft = style.indentationLeft;
		indentationRight = style.indentationRight;
		spacingBetween = style.spacingBetween;
		spacingBefore = style.spacingBefore;
		spacingAfter = style.spacingAfter;
	}

	@Override
	public String getClassName() {
		return "WordStyle";
	}

	@PropertyTag
	public WordFont getFont() {
		return font;
	}

	@FunctionTag
	public void setFont(WordFont value) {
		font = value;
	}

	@PropertyTag
	public int getParagraphAlignment() {
		return paragraphAlignment;
	}

	@FunctionTag
	public void setParagraphAlignment(int value) {
		paragraphAlignment = value;
	}

	@PropertyTag
	public int getIndentationLeft() {
		return indentationLeft;
	}

	@FunctionTag
	public void setIndentationLeft(int value) {
		indentationLeft = value;
	}

	@PropertyTag
	public int getIndentationRight() {
		return indentationRight;
	}

	@FunctionTag
	public void setIndentationRight(int value) {
		indentationRight = value;
	}

	/** Line spacing in lines; 0 keeps the paragraph's own. */
	@PropertyTag
	public double getSpacingBetween() {
		return spacingBetween;
	}

	@FunctionTag
	public void setSpacingBetween(double value) {
		spacingBetween = value;
	}

	@PropertyTag
	public int getSpacingBefore() {
		return spacingBefore;
	}

	@FunctionTag
	public void setSpacingBefore(int value) {
		spacingBefore = value;
	}

	@PropertyTag
	public int getSpacingAfter() {
		return spacingAfter;
	}

	@FunctionTag
	public void setSpacingAfter(int value) {
		spacingAfter = value;
	}
}
