/*
 * Shows the ending. The constructor loads the final text, wraps it to the width in
 * GameConfig.bounds, splits it into pages of line ranges, loads the images and starts a background
 * thread. That thread steps three overlay frames at 200 ms each, then holds the page for 5 seconds
 * before turning to the next; after the last page it ends and the screen stays as it is. All
 * animation state is static and shared between the thread and paint, which draws background,
 * current page, current frame, title and right soft key; keys 22 and -22 stop the thread and
 * return to the menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EndingScreen extends BaseScreen implements Runnable {
    private MainMidlet midlet;
    private static Image backgroundImage;
    private static Image[] frames;
    /**
     * Values 0 to 2 pick an overlay frame; 3 means this page's animation is done and the page is
     * being held.
     */
    private static int frameIndex;
    private static int pageIndex;
    /**
     * Each element is an int pair {first, last} of inclusive indexes into lines.
     */
    private static Vector pages;
    private static final int[][] frameOffsets = GameConfig.offsets;
    private static final int[] layout = GameConfig.bounds;
    private static Font textFont = GameConfig.captionFont;
    private static String[] lines;
    /**
     * The worker loops only while this field still refers to it, so setting it to null ends the
     * loop at the worker's next check.
     */
    private static volatile Thread thread = null;
    private static long lastTick;

    public EndingScreen( MainMidlet midlet ) {
        this.midlet = midlet;
        super.titleColor = 0xFF0000;
        super.title = TextTable.instance.get( "mgGameWin" );
        super.setSoftKey( 1, TextTable.instance.get( "skMenu" ) );
        String text = SaveStore.readResourceText( "/Text/en/Final.txt" );
        lines = SaveStore.wrapText( text, layout[2], textFont, true );
        pages = new Vector();
        int h = textFont.getHeight();
        int y = 0;
        // Paging starts at index 1, so lines[0] is never placed on a page.
        int firstLine = 1;
        for ( int i = 1; i < lines.length; i++ ) {
            if ( y + h >= layout[3] ) {
                // The guard keeps empty ranges out of the list.
                if ( firstLine <= i - 1 ) pages.addElement( new int[] { firstLine, i - 1 } );
                firstLine = i;
                y = h;
            } else {
                y += h;
            }
        }
        // Closes the last, possibly short page; if lines has one element or fewer, pages stays
        // empty and paint has no page to show.
        if ( firstLine <= lines.length - 1 ) pages.addElement( new int[] { firstLine, lines.length - 1 } );
        frameIndex = 0;
        pageIndex = 0;
        try {
            backgroundImage = Image.createImage( "/Image/176_204/final2/b1.png" );
            frames = new Image[4];
            // Only slots 0 to 2 are filled, from b2 to b4; slot 3 stays null, and paint draws a
            // frame only below 3.
            for ( int i = 0; i < frames.length - 1; i++ ) {
                frames[i] = Image.createImage( "/Image/176_204/final2/b" + ( i + 2 ) + ".png" );
            }
        } catch ( Exception e ) {
            // A failed load is printed and the screen still starts with whatever images had
            // loaded.
            e.printStackTrace();
        }
        startThread();
    }

    private void startThread() {
        stopThread();
        thread = new Thread( this );
        thread.start();
    }

    private void stopThread() {
        thread = null;
    }

    public final void keyPressed( int key ) {
        key = MainMidlet.minisoyoKeyConvert( key );
        switch ( key ) {
        case 22:
        case -22:
            stopThread();
            midlet.showMenu();
            return;
        }
    }

    public final void paint( Graphics g ) {
        // Without double buffering the frame is drawn into backBuffer first and copied to the
        // screen at the end.
        Graphics bg = doubleBuffered ? g : backBuffer.getGraphics();
        bg.setClip( 0, 0, 176, 204 );
        bg.setColor( 159, 206, 249 );
        bg.fillRect( 0, 0, 176, 204 );
        bg.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        bg.setColor( 0x0000ff );
        bg.setFont( textFont );
        int x = layout[0];
        int y = layout[1];
        int h = textFont.getHeight();
        // pageIndex is moved on only by the worker, which stops at the last page, so it stays
        // within pages.
        int[] range = ( int[] ) pages.elementAt( pageIndex );
        for ( int i = range[0]; i <= range[1]; i++ ) {
            bg.drawString( lines[i], x, y, Graphics.TOP | Graphics.LEFT );
            y += h;
        }
        // The animation thread moves frameIndex on, so it is read once.
        final int frame = frameIndex;
        if ( frame < 3 ) {
            bg.drawImage( frames[frame], frameOffsets[frame][0], frameOffsets[frame][1], Graphics.TOP | Graphics.LEFT );
        }
        if ( ! super.title.equals( "" ) ) {
            bg.setFont( GameConfig.titleFont );
            // Centres the title on the 176-pixel width; it is drawn twice, black offset by one
            // pixel and then in titleColor, for a shadow.
            final int capX = ( 176 - GameConfig.titleFont.stringWidth( super.title ) ) / 2;
            final int capY = 2;
            bg.setColor( 0 );
            bg.drawString( super.title, capX + 1, capY + 1, Graphics.TOP | Graphics.LEFT );
            bg.setColor( super.titleColor );
            bg.drawString( super.title, capX, capY, Graphics.TOP | Graphics.LEFT );
        }
        bg.setFont( GameConfig.boldFont );
        if ( super.softKeyLabels[1] != "" ) {
            bg.setColor( 0xffffff );
            // A white copy one pixel right and down of the coloured label gives it an outline.
            bg.drawString( super.softKeyLabels[1], 176 - 1, 204, Graphics.BOTTOM | Graphics.RIGHT );
            bg.setColor( softKeyColor );
            bg.drawString( super.softKeyLabels[1], 176 - 2, 204 - 1, Graphics.BOTTOM | Graphics.RIGHT );
        }
        if ( ! doubleBuffered ) {
            g.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
        }
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();
        lastTick = System.currentTimeMillis();
        while ( currentThread == thread ) {
            long tick = System.currentTimeMillis();
            // Once the frames have run out, the page is held for 5000 ms, then either the next
            // page starts at frame 0 or, on the last page, the worker ends.
            if ( frameIndex == 3 ) {
                if ( System.currentTimeMillis() - lastTick >= 5000 ) {
                    lastTick = System.currentTimeMillis();
                    if ( pageIndex < pages.size() - 1 ) {
                        pageIndex++;
                        frameIndex = 0;
                    } else {
                        stopThread();
                    }
                    repaint();
                }
            } else {
                // Each frame is shown for at least 200 ms before frameIndex moves on; each step
                // asks for a repaint.
                if ( System.currentTimeMillis() - lastTick >= 200 ) {
                    lastTick = System.currentTimeMillis();
                    frameIndex++;
                    repaint();
                }
            }
            // Sleeps out the rest of a 200 ms pass, so the loop checks about five times a second;
            // a slower pass only yields.
            final long delta = System.currentTimeMillis() - tick;
            if ( delta < 200 ) {
                try {
                    Thread.sleep( 200 - delta );
                } catch ( InterruptedException e ) {}
            } else {
                Thread.yield();
            }
        }
    }
}
