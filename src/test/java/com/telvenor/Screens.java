/*
 * Renders an Activity's laid-out view tree into a PNG with Java2D. save gives the decor view a
 * 360x640 layout if it has none, fills the image white and passes the root to paint. paint
 * recurses through ViewGroups, adding up absolute offsets, and draws each visible view by its
 * type. colorOf turns plain-color and solid-shape drawables into AWT colors.
 */
package com.telvenor;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Saves a picture of a screen to target/screens/NAME.png. Robolectric draws no pixels on this
 * machine (its native graphics have no Linux Arm build), so this paints the laid-out view tree
 * itself: backgrounds, shapes, texts, buttons and progress bars at their real positions.
 */
public final class Screens {
    private Screens() {
    }

    public static File save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A width of 0 means the window was never laid out. Measuring exactly 360x640 and laying
        // out at the origin gives every child real bounds before drawing.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 360, 640);
        }
        // TYPE_INT_RGB has no alpha channel, so translucent colors are blended onto the white fill
        // rather than kept.
        BufferedImage image = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        paint(g, root, 0, 0);
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on first use. A picture saved again under the same name
        // replaces the old file.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        return file;
    }

    private static void paint(Graphics2D g, View view, int parentX, int parentY) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // getLeft and getTop are relative to the parent, so the parent's absolute origin is added.
        // For example, a child at left 16 in a group drawn at x 20 paints at x 36.
        int x = parentX + view.getLeft();
        int y = parentY + view.getTop();
        int w = view.getWidth();
        int h = view.getHeight();
        Color background = colorOf(view.getBackground());
        if (background != null) {
            g.setColor(background);
            g.fillRect(x, y, w, h);
        }
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            Color color = drawable == null ? null : colorOf(drawable);
            if (drawable != null) {
                // A drawable with no readable color is painted in a fixed fallback color so its
                // place still shows. Gradient drawables are drawn as ovals.
                g.setColor(color != null ? color : new Color(0xE65100));
                if (drawable instanceof GradientDrawable) g.fillOval(x, y, w, h); else g.fillRect(x, y, w, h);
            }
        } else if (view instanceof ProgressBar) {
            g.setColor(new Color(0x1B5E20));
            g.setStroke(new BasicStroke(4));
            // Starts at twelve o'clock and sweeps 270 degrees counter-clockwise. The 4 px inset on
            // each side keeps the 4 px stroke inside the view's bounds.
            g.drawArc(x + 4, y + 4, w - 8, h - 8, 90, 270);
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (view instanceof Button) {
                // Enabled buttons get a darker fill than disabled ones, so the picture shows which
                // buttons are enabled.
                g.setColor(view.isEnabled() ? new Color(0xD6D7D7) : new Color(0xEEEEEE));
                g.fillRect(x + 2, y + 2, w - 4, h - 4);
                g.setColor(Color.GRAY);
                g.drawRect(x + 2, y + 2, w - 4, h - 4);
            }
            // Empty text falls back to the hint, drawn in a fixed gray. Real text uses the view's
            // current color, including its alpha.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            g.setColor(new Color(text.getText().length() > 0 ? text.getCurrentTextColor() : 0xFF9E9E9E, true));
            // Lines are 18 px apart, starting 18 px below the top, one per newline-separated part.
            // There is no wrapping, so long lines run past the view.
            int line = y + 18;
            for (String part : String.valueOf(shown == null ? "" : shown).split("\n")) {
                int width = g.getFontMetrics().stringWidth(part);
                // Buttons centre each line, at least 4 px in; other text starts at the left
                // padding. The next line clamps the start so the text ends inside the image: a 100
                // px line on a 360 px image starts no later than x 260.
                int left = view instanceof Button ? x + Math.max(4, (w - width) / 2) : x + view.getPaddingLeft();
                left = Math.max(0, Math.min(left, g.getDeviceConfiguration().getBounds().width - width));
                // Buttons move the baseline down by (h-36)/2; a 48 px button moves it 6 px toward
                // the vertical centre.
                g.drawString(part, left, line + (view instanceof Button ? (h - 36) / 2 : 0));
                line += 18;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children receive this view's absolute origin minus its scroll, so scrolled
                // content is drawn where it actually shows.
                paint(g, group.getChildAt(i), x - view.getScrollX(), y - view.getScrollY());
            }
        }
    }

    private static Color colorOf(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            return new Color(((ColorDrawable) drawable).getColor(), true);
        }
        // getColor is null when the shape has no solid color. Then, as for any other drawable
        // type, null is returned and no background is drawn.
        if (drawable instanceof GradientDrawable && ((GradientDrawable) drawable).getColor() != null) {
            return new Color(((GradientDrawable) drawable).getColor().getDefaultColor(), true);
        }
        return null;
    }
}
