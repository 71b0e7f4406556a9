/*
 * Holds a fixed snapshot of one selection inside a single laid-out paragraph: its id, slot index,
 * start and end offsets, a previous offset, and the TextLayoutResult those offsets index into.
 * Comparing start with end tells whether the range is crossed or collapsed. SelectionDirections
 * maps any offset in the paragraph to a handle direction, which is used both in toString and when
 * an offset becomes a SelectionRange.Anchor.
 */
package textselection;

import direction.HandleDirection;

import textlayout.TextLayoutResult;

public final class SelectionInfo {
    public static final int DEFAULT_VALUE = TextLayoutResult.DEFAULT_VALUE;
    private final int endOffset;
    private final TextLayoutResult paragraph;
    private final int previousOffset;
    private final long selectionId;
    private final int slotIndex;
    private final int startOffset;

    public SelectionInfo(long selectionId, int slotIndex, int startOffset, int endOffset, int previousOffset, TextLayoutResult paragraph) {
        this.selectionId = selectionId;
        this.slotIndex = slotIndex;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.previousOffset = previousOffset;
        this.paragraph = paragraph;
    }

    private final HandleDirection getEndHandle() {
        return SelectionDirections.directionAt(this.paragraph, this.endOffset);
    }

    private final HandleDirection getStartHandle() {
        return SelectionDirections.directionAt(this.paragraph, this.startOffset);
    }

    /**
     * Start 3 and end 8 give NOT_CROSSED, start 8 and end 3 give CROSSED, and start 5 and end 5
     * give COLLAPSED.
     */
    public final CrossingState getCrossing() {
        int start = this.startOffset;
        int end = this.endOffset;
        if (start < end) {
            return CrossingState.NOT_CROSSED;
        }
        if (start > end) {
            return CrossingState.CROSSED;
        }
        return CrossingState.COLLAPSED;
    }

    public final int getEnd() {
        return this.endOffset;
    }

    public final TextLayoutResult getParagraph() {
        return this.paragraph;
    }

    public final int getPreviousOffset() {
        return this.previousOffset;
    }

    public final long getSelectionId() {
        return this.selectionId;
    }

    public final int getSlotIndex() {
        return this.slotIndex;
    }

    public final int getStart() {
        return this.startOffset;
    }

    /**
     * The text is read through the paragraph's input on every call, so getTextLength builds the
     * string again each time.
     */
    public final String getText() {
        return this.paragraph.getInput().getText().getString();
    }

    public final int getTextLength() {
        return getText().length();
    }

    /**
     * Only id, start and end are compared, so a change in just previousOffset, slotIndex or
     * paragraph returns false. The argument must not be null.
     */
    public final boolean differsFrom(SelectionInfo selectionInfo) {
        if (this.selectionId != selectionInfo.selectionId || this.startOffset != selectionInfo.startOffset || this.endOffset != selectionInfo.endOffset) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "SelectionInfo(id=" + this.selectionId + ", range=(" + this.startOffset + "-" + getStartHandle() + "," + this.endOffset + "-" + getEndHandle() + "), prevOffset=" + this.previousOffset + ")";
    }

    /**
     * The anchor's direction comes from the given offset, not from start or end, and the anchor
     * carries this selection's id.
     */
    public final SelectionRange.Anchor toRange(int offset) {
        return new SelectionRange.Anchor(SelectionDirections.directionAt(this.paragraph, offset), offset, this.selectionId);
    }
}
