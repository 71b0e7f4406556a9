/*
 * Helpers for a text field's selection handles, all working through a FieldSelectionManager.
 * getHandleOffset turns the current drag into a point on the dragged handle's text line.
 * isHandleVisible checks a handle's position against the visible bounds of the field's layout.
 * TextFieldSelectionHandle is a composable that draws one handle and keeps its drag observer,
 * position provider and pointer handler across recompositions, routing pointer drags into that
 * observer. Positions travel as longs that pack two float bit patterns: x in the upper 32 bits and
 * y in the lower 32.
 */
package textselection;

import bindViews.ChangedFlags;
import bindViews.ScopeUpdate;

import direction.HandleDirection;

import geometry.Signal;
import geometry.TimeSource;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.d_2;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.input.pointer.PointerInputEventHandler;

import layout.Reader;

import pointer.PointerInputModifiers;
import pointer.PointerScope;

import textfield.DragDetection;
import textfield.DragObserver;
import textfield.FieldLayoutResult;
import textfield.FieldState;
import textfield.HandleKind;
import textfield.TextDelegate;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;

import textlayout.PackedRange;
import textlayout.StyledText;
import textlayout.TextLayoutResult;

import units.PackedSize;

public abstract class TextFieldSelectionUtils {
    /**
     * Returns the unspecified value when anything it needs is missing: no drag, empty text, no
     * handle being dragged, or no layout or text. The upper 32 bits of size, read as an int, give
     * the width that limits how far the drag may stray from the line.
     */
    public static final long getHandleOffset(FieldSelectionManager manager, long size) {
        int offset;
        TimeSource dragPosition = manager.getCurrentDragPosition();
        if (dragPosition == null) {
            return TimeSource.Companion.getUnspecified();
        }
        long position = dragPosition.getPackedValue();
        CharSequence text = manager.getTransformedText();
        if (text == null || text.length() == 0) {
            return TimeSource.Companion.getUnspecified();
        }
        HandleKind selectionHandleInfo = manager.getDraggingHandle();
        if (selectionHandleInfo == null) {
            return TimeSource.Companion.getUnspecified();
        }
        switch (selectionHandleInfo) {
            // The cursor and the start handle both follow the selection start; the end handle
            // follows the selection end.
            case Cursor:
            case SelectionStart:
                offset = PackedRange.getStart(manager.getValue().getSelection());
                break;
            case SelectionEnd:
                offset = PackedRange.getEnd(manager.getValue().getSelection());
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        FieldState layoutState = manager.getState();
        if (layoutState == null) {
            return TimeSource.Companion.getUnspecified();
        }
        FieldLayoutResult layoutResult = layoutState.getLayoutResult();
        if (layoutResult == null) {
            return TimeSource.Companion.getUnspecified();
        }
        FieldState textLayoutState = manager.getState();
        if (textLayoutState == null) {
            return TimeSource.Companion.getUnspecified();
        }
        TextDelegate textState = textLayoutState.getTextDelegate();
        if (textState == null) {
            return TimeSource.Companion.getUnspecified();
        }
        StyledText annotatedString = textState.getText();
        if (annotatedString == null) {
            return TimeSource.Companion.getUnspecified();
        }
        // The offset is mapped into the transformed text and clamped to 0..length, so a mapping
        // past the end lands on the last position.
        int transformedOffset = RangesKt.coerceIn(manager.getOffsetMapping().toTransformed(offset), 0, annotatedString.length());
        // The drag point is translated into layout coordinates, and only its x value (the upper 32
        // bits) is used.
        float dragX = Float.intBitsToFloat((int) (layoutResult.translate(position) >> 32));
        TextLayoutResult textLayoutResult = layoutResult.getLayout();
        int line = textLayoutResult.getLineForOffset(transformedOffset);
        float lineLeft = textLayoutResult.getLineLeft(line);
        float lineRight = textLayoutResult.getLineRight(line);
        // For a line spanning 10..200, a dragX of 250 gives a handleX of 200. Using min and max
        // makes the order of lineLeft and lineRight irrelevant.
        float handleX = RangesKt.coerceIn(dragX, Math.min(lineLeft, lineRight), Math.max(lineLeft, lineRight));
        // Hide the offset when the drag is more than half the given width away from the line
        if (!PackedSize.isSame(size, PackedSize.Companion.getUnspecified()) && Math.abs(dragX - handleX) > ((int) (size >> 32)) / 2) {
            return TimeSource.Companion.getUnspecified();
        }
        float lineTop = textLayoutResult.getLineTop(line);
        // The y value is the vertical middle of the line: with top 100 and bottom 140 it is 120.
        float handleY = ((textLayoutResult.getLineBottom(line) - lineTop) / 2) + lineTop;
        // The mask keeps only the low 32 bits of y's pattern, so a negative y, once sign-extended,
        // cannot overwrite the x bits.
        return TimeSource.of(((long) Float.floatToRawIntBits(handleX) << 32) | (Float.floatToRawIntBits(handleY) & 4294967295L));
    }

    /**
     * Returns false when the state, the layout coordinates or the visible bounds are missing.
     * Otherwise it returns true only if the chosen handle's position lies inside those bounds.
     */
    public static final boolean isHandleVisible(FieldSelectionManager manager, boolean isStartHandle) {
        FieldState layoutState = manager.getState();
        if (layoutState == null) {
            return false;
        }
        Reader textLayoutCoordinates = layoutState.getLayoutCoordinates();
        if (textLayoutCoordinates == null) {
            return false;
        }
        Signal visibleBounds = BoundsUtils.visibleBounds(textLayoutCoordinates);
        if (visibleBounds == null) {
            return false;
        }
        return BoundsUtils.containsPosition(visibleBounds, manager.getHandlePosition(isStartHandle));
    }

    public static final void TextFieldSelectionHandle(final boolean isStartHandle, final HandleDirection direction, final FieldSelectionManager manager, Composer composer, final int changed) {
        // Bit flags that record which arguments changed since the last composition
        int dirty;
        Composer restartComposer = composer.g(-1344558920);
        // Each argument owns a group of bits: isStartHandle uses 6, direction 48 and manager 384.
        // When the caller leaves a group at zero, it is filled here with 4, 32 or 256 if a, c or E
        // returns true for that argument, and with 2, 16 or 128 otherwise.
        if ((changed & 6) == 0) {
            if (restartComposer.a(isStartHandle)) {
                dirty = 4;
            } else {
                dirty = 2;
            }
            dirty |= changed;
        } else {
            dirty = changed;
        }
        if ((changed & 48) == 0) {
            if (restartComposer.c(direction.ordinal())) {
                dirty |= 32;
            } else {
                dirty |= 16;
            }
        }
        if ((changed & 384) == 0) {
            if (restartComposer.E(manager)) {
                dirty |= 256;
            } else {
                dirty |= 128;
            }
        }
        // The first argument is false only when dirty & 147 equals 146, meaning bits 2, 16 and 128
        // are set and bit 1 is clear. For example, 146 gives false, while 148 (4 + 16 + 128) masks
        // to 144 and gives true.
        if (restartComposer.o((dirty & 147) != 146, dirty & 1)) {
            if (androidx.compose.runtime.d_2.L()) {
                androidx.compose.runtime.d_2.U(-1344558920, dirty, -1, "androidx.compose.foundation.text.selection.TextFieldSelectionHandle (TextFieldSelectionManager.kt:1249)");
            }
            // The observer is rebuilt with handleDragObserver when the isStartHandle group equals
            // 4, when U returns true for manager, or when C returned Composer.a.a(); otherwise the
            // earlier observer is reused.
            boolean observerChanged = (dirty & 14) == 4 | restartComposer.U(manager);
            Object observerValue = restartComposer.C();
            if (observerChanged || observerValue == Composer.a.a()) {
                observerValue = manager.handleDragObserver(isStartHandle);
                restartComposer.t(observerValue);
            }
            final DragObserver dragObserver = (DragObserver) observerValue;
            // The provider calls getHandlePosition each time provide runs, so it tracks the
            // manager without being rebuilt. It is recreated under the same conditions, except
            // that E is used for manager.
            boolean providerChanged = ((dirty & 14) == 4) | restartComposer.E(manager);
            Object providerValue = restartComposer.C();
            if (providerChanged || providerValue == Composer.a.a()) {
                providerValue = new OffsetProvider() {
                    @Override
                    public final long provide() {
                        return manager.getHandlePosition(isStartHandle);
                    }
                };
                restartComposer.t(providerValue);
            }
            final OffsetProvider offsetProvider = (OffsetProvider) providerValue;
            // True when the selection is reversed, that is, when its start lies after its end.
            boolean handlesCrossed = PackedRange.isReversed(manager.getValue().getSelection());
            final float lineHeight = manager.getHandleLineHeight(isStartHandle);
            Modifier.a_2 modifierCompanion = Modifier.B;
            // The pointer handler depends only on dragObserver. It is rebuilt when E returns true
            // for that observer or when C returned Composer.a.a().
            boolean handlerChanged = restartComposer.E(dragObserver);
            Object handlerValue = restartComposer.C();
            if (handlerChanged || handlerValue == Composer.a.a()) {
                handlerValue = new PointerInputEventHandler() {
                    @Override
                    public final Object invoke(PointerScope pointerScope, Continuation continuation) {
                        // The handler passes suspension through: it returns the
                        // COROUTINE_SUSPENDED marker while detect is suspended and returns Unit
                        // once detect completes.
                        Object result = DragDetection.detect(pointerScope, dragObserver, continuation);
                        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                            return result;
                        }
                        return Unit.INSTANCE;
                    }
                };
                restartComposer.t(handlerValue);
            }
            // Shifting dirty left by 3 and masking with 1008 moves the isStartHandle and direction
            // groups onto the bit slots of SelectionHandle_wLIcFTc's second and third parameters.
            // The manager group ends up outside the mask.
            SelectionHandles.SelectionHandle_wLIcFTc(offsetProvider, isStartHandle, direction, handlesCrossed, 0L, lineHeight, PointerInputModifiers.pointerInput(modifierCompanion, dragObserver, (PointerInputEventHandler) handlerValue), restartComposer, (dirty << 3) & 1008, 16);
            if (androidx.compose.runtime.d_2.L()) {
                androidx.compose.runtime.d_2.T();
            }
        } else {
            restartComposer.L();
        }
        ScopeUpdate scopeUpdate = restartComposer.j();
        if (scopeUpdate != null) {
            // Registers a restart that calls this function again with the same arguments and with
            // changed | 1 passed through ChangedFlags.update.
            scopeUpdate.updateScope((Function2<Composer, Integer, Unit>) (nextComposer, nextChanged) -> {
                TextFieldSelectionUtils.TextFieldSelectionHandle(isStartHandle, direction, manager, nextComposer, ChangedFlags.update(changed | 1));
                return Unit.INSTANCE;
            });
        }
    }
}
