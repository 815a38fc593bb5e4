import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* scrollable, centered list of menu items */
public abstract class MenuScreen extends BaseScreen {

    private int scrollbarHeight; // the height of Y scroll bar
    private int scrollbarX;
    private int scrollbarY;
    public boolean wrap;
    public final int normalColor;
    public String[] items; // menu content, rows
    public int selected = 0; // which row is chosen
    public int[] itemX;
    public int[] itemY;
    public int lastVisible; // index of the last visible item
    public int firstVisible; // index of the first visible item
    public Font font;
    private final int width;
    private final int height;
    private final int topY;
    private boolean showScrollbar; // whether y scrollbar
    private static int scrollFillColor = 0xFFFF00;
    private static int scrollThumbColor = 0x000FF;
    private static int scrollBorderColor = 0x000000;
    private int scrollbarWidth; // width Y scrolling

    // sets up the menu area and the scrollbar geometry
    public MenuScreen(final boolean aWrap, final int atWidth, final int atHeight, final int atTopY,
            final int aNormalColor, boolean hasScrollbar) {
        this.wrap = aWrap;
        this.width = atWidth;
        this.height = atHeight;
        this.topY = atTopY;
        this.normalColor = aNormalColor;
        this.showScrollbar = hasScrollbar;
        font = GameConfig.titleFont;

        // Y scroll width property configuration
        this.scrollbarWidth = 5;
        // The scrollbar spans the menu area; X is 176-5 = 171, against the right edge.
        this.scrollbarHeight = height - topY;
        this.scrollbarX = 176 - scrollbarWidth;
        this.scrollbarY = 0;
    }

    // draws the visible items and the scrollbar
    public final void paintItems(final Graphics g) {
        // Shifts drawing so the menu area ends at the screen bottom. The translation is not undone
        // for later drawing.
        g.translate(0, 204 - height);
        g.setFont(font);

        // Only items in firstVisible..lastVisible are drawn; layoutItems must run after items or
        // selection change.
        for (int i = firstVisible; i <= lastVisible; i++) {
            g.setColor(0x000000); // shadow
            g.drawString(items[i], itemX[i] + 1, itemY[i] + 1,
                    Graphics.TOP | Graphics.LEFT);
            g.setColor((i != selected) ? normalColor
                    : 0x0000FF);
            g.drawString(items[i], itemX[i], itemY[i], Graphics.TOP
                    | Graphics.LEFT);
        }

        if (showScrollbar && items.length > 1) {
            g.setColor(scrollFillColor);
            g.fillRect(scrollbarX + 1, scrollbarY + 1, scrollbarWidth - 1,
                    scrollbarHeight - 1);
            g.setColor(scrollBorderColor);
            g.drawRect(scrollbarX, scrollbarY, scrollbarWidth - 1,
                    scrollbarHeight - 1);

            // Thumb example: height 170 and 10 items give h=17; selected 9 gives y=153, which
            // passes 168 and is clamped to 170-2-17 = 151. h is 0 once items outnumber pixels.
            int h = scrollbarHeight / items.length;
            int y = (scrollbarHeight * selected) / (items.length);


            if (y + scrollbarY + 1 + h > scrollbarHeight - 2) {
                y = scrollbarHeight - 2 - h;
            }

            g.setColor(scrollThumbColor);
            g.fillRect(scrollbarX + 1, y + scrollbarY + 1, scrollbarWidth - 2, h);
        }
    }

    // moves to next location based on y dimension
    public final boolean moveDown() {
        // Returns true only when the selection changed, which is when callers relayout. With wrap
        // and a single item it still returns true.
        if (selected < items.length - 1) {
            selected++;
            return true;
        } else if (wrap) {
            selected = 0;
            return true;
        }

        return false;
    }

    // moves to previous location based on y dimension
    public final boolean moveUp() {
        if (selected > 0) {
            selected--;
            return true;
        } else if (wrap) {
            selected = items.length - 1;
            return true;
        }

        return false;
    }

    // computes item positions and the visible range around the selection
    public final void layoutItems() {
        itemX = new int[items.length];
        itemY = new int[items.length];

        for (int i = 0; i < items.length; i++) {
            itemX[i] = (width - font.stringWidth(items[i])) / 2;
        }
        int totalHeight = items.length * (font.getHeight() + 3) + 3;
        if (totalHeight <= height - topY) {
            firstVisible = 0;
            lastVisible = items.length - 1;
        } else {
            // The number of whole rows that fit; the window centers on the selection. Example:
            // visibleCount=5 and selected=7 give rows 5..9, and with 8 items that shifts to 3..7.
            final int visibleCount = (height - topY) / (font.getHeight() + 3);
            firstVisible = selected - (visibleCount - 1) / 2;
            if (firstVisible < 0) {
                firstVisible = 0;
            }
            lastVisible = firstVisible + visibleCount - 1;
            if (lastVisible > items.length - 1) {
                lastVisible = items.length - 1;
                firstVisible = lastVisible - visibleCount + 1;
            }
            totalHeight = (font.getHeight() + 3) * visibleCount + 3;
        }
        // The block is centered vertically inside height - topY.
        int y = (height - topY - totalHeight) / 2;
        for (int i = firstVisible; i <= lastVisible; i++) {
            itemY[i] = y;
            y += font.getHeight() + 3;
        }
    }
}
