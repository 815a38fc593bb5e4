/*
 * Draws one shared horizontal progress bar near the bottom of a 176 by 204 screen, filled in
 * proportion to value between min and max. Callers get the single instance, set the public max and
 * value, and then call draw.
 */
import javax.microedition.lcdui.Graphics;

public final class ProgressBar {

    private int min = 0;
    public int max = 100;
    public int value = 0;
    private int fillColor = 0xff7800;
    private int borderColor = 0x0000ff;
    private int barHeight;
    private int barWidth;
    private int barX;
    private int barY;
    private int bgColor = 0xffffff;
    private static ProgressBar instance;

    private ProgressBar(){
        this.barHeight = 8;
        // With a bar height of 8 the bar is 160 wide, at x = 8 and y = 188.
        this.barWidth = 176 - this.barHeight * 2;
        this.barX = ( 176 - this.barWidth ) / 2;
        this.barY = 204 - this.barHeight * 2;
    }

    public final void draw( Graphics g ){
        g.setColor( this.borderColor );
        g.drawRect( this.barX, this.barY, this.barWidth, this.barHeight );

        g.setColor( this.bgColor );
        g.fillRect( this.barX + 1, this.barY + 1, barWidth - 1, this.barHeight - 1 );
        
        g.setColor( this.fillColor );
        // The fill width uses integer maths: value 50 of 100 gives 160 * 50 / 100 - 1 = 79 pixels;
        // max must differ from min.
        g.fillRect( this.barX + 1, this.barY + 1, this.barWidth * ( value - min ) / ( max - min ) - 1, this.barHeight - 1 );
    }

    public static final ProgressBar getInstance(){
        if( instance == null ){
            instance = new ProgressBar();
        }
        return instance;
    }    
}
