/*
 * Mutable holder for a palette's placement, size, padding, colors and Android palette swatches,
 * with getters only for position and size.
 */
package unnamed;

import androidx.annotation.ColorInt;
import androidx.palette.graphics.Palette.Swatch;

import java.util.ArrayList;
import java.util.List;

public class Palette {
    @ColorInt
    public int backgroundColor;
    public int height;
    public boolean hidden;
    @ColorInt
    public int[] colors;
    public int startX;
    public int startY;
    public Swatch selectedSwatch;
    public final List<Swatch> swatches;
    public int width;
    /**
     * Starts at -1 in the constructor, so no swatch index is selected until a caller sets one.
     */
    public int selectedIndex;
    public int paddingStart;
    public int paddingTop;
    public int paddingEnd;

    public Palette() {
        // colors stays null until assigned, while width, height and the padding fields keep Java's
        // default of zero.
        this.colors = null;
        this.startX = 0;
        this.startY = 0;
        this.swatches = new ArrayList<>();
        this.selectedIndex = -1;
    }

    public int getHeight() {
        return this.height;
    }

    public int getStartY() {
        return this.startY;
    }

    public int getStartX() {
        return this.startX;
    }

    public int getWidth() {
        return this.width;
    }

}
