/*
 * Reserves a strip under every item and paints a centred row of dots in it after the items are
 * drawn. The constructor converts the dp sizes to pixels, and getItemOffsets gives each item
 * bottomSpace. onDrawOver draws one dot per adapter item and highlights the first visible
 * position.
 */
package decoration;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Page dots under a horizontal list of cards: one dot per item, the dot of the first visible card
 * in the active colour. Sizes are in dp: the dot radius, the gap between dots and the space kept
 * free under the cards for the dots.
 */
public class IndicatorDecoration extends RecyclerView.ItemDecoration {
    private final float radius;
    private final float gap;
    private final int bottomSpace;
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndicatorDecoration(int radiusDp, int gapDp, int bottomSpaceDp, int inactiveColor, int activeColor) {
        // Uses the system display density, not the host context's resources.
        float density = Resources.getSystem().getDisplayMetrics().density;
        radius = radiusDp * density;
        gap = gapDp * density;
        // The strip holds the dot diameter plus bottomSpaceDp. For example, radius 3 and space 8
        // at density 2 give (8 + 6) × 2 = 28 px, truncated to an int.
        bottomSpace = (int) ((bottomSpaceDp + 2 * radiusDp) * density);
        inactivePaint.setColor(inactiveColor);
        activePaint.setColor(activeColor);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = bottomSpace;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        // No dots are drawn for zero or one item.
        if (count < 2) {
            return;
        }
        int active = 0;
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            // When nothing is laid out, -1 is clamped to 0. With other layout managers, dot 0 is
            // always the active one.
            active = Math.max(0, ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition());
        }
        // The total row width. For example, 3 dots of radius 6 px with 8 px gaps take 3 × 12 + 2 ×
        // 8 = 52 px; x then starts at the first dot's centre.
        float width = count * 2 * radius + (count - 1) * gap;
        float x = (parent.getWidth() - width) / 2 + radius;
        // The dots sit vertically centred in the reserved strip at the bottom of the list.
        float y = parent.getHeight() - bottomSpace / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x, y, radius, i == active ? activePaint : inactivePaint);
            x += 2 * radius + gap;
        }
    }
}
