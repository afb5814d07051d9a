package android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class SeekBarMarked extends SeekBar {
	
	// mark levels in percent of the bar width
	int[] levels = new int[5];
	int measuredWidth,measuredHeight;


    /**
     * Constructor. This version is only needed if you will be instantiating the
     * object manually (not from a layout XML file).
     * @param context
     */
    public SeekBarMarked(Context context) {
        super(context);
        measuredWidth = 40;
        measuredHeight = 20; 
        initme();
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     */
    public SeekBarMarked(Context context, AttributeSet attrs) {
        super(context, attrs);
        measuredWidth = 40;
        measuredHeight = 20;
        initme();
    }

    /**
     * Constructor
     * @param context
     * @param attrs
     * @param defStyle
     */
    public SeekBarMarked(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        measuredWidth = 40;
        measuredHeight = 20;
        initme();
    }
    
    /**
     * Default mark levels in percent. The fifth entry only selects where the blue band ends.
     */
    private void initme() {
        levels[0] = 10;
        levels[1] = 25;
        levels[2] = 71;
        levels[3] = 100;
        levels[4] = 4;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    	measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);    
    }
    
    /**
     * Set a mark level and redraw if it changed.
     * @param item
     * @param level
     */
    public void setMarkLevel(int item, int level) {
    	// Only indexes below the array length are stored. A level that is unchanged does not
    	// trigger a redraw.
    	if( item < levels.length )
        if( levels[item] != level ) {
            levels[item] = level;
            invalidate();
        }
    }

    int getX(int item, int width) {
        // Percent of the given width, truncated. For example, 300 px at level 25 gives 75.
        return width * levels[item] / 100;
    }
    
    // draws blue, yellow and green bands along the top fifth, then the bar itself
    @Override protected void onDraw(Canvas canvas) {

    	int height = getMeasuredHeight();
		int width = getMeasuredWidth();
  	    Paint bandPaint = new Paint();
  	    bandPaint.setStrokeWidth(3.f);
  	    
  	    int paddingLeft = getPaddingLeft();
  	    int paddingRight = getPaddingRight();
  	    // Percentages are taken over the content width between the paddings, then shifted by
  	    // paddingLeft.
  	    width = width - paddingRight - paddingLeft;
  	    
  	    bandPaint.setColor(Color.GREEN);
  	    
    	int x0 = getX(0, width) + paddingLeft;
    	bandPaint.setColor(Color.BLUE);
    	int xl0 = getX(0, width) + paddingLeft;
    	int xl1 = getX(1, width) + paddingLeft;
    	// Integer interpolation between the level-0 and level-1 marks. With 300 px of content, 30
    	// and 75 give 30 - (-45*5/6) = 67.
    	int xl5 = xl0 - (xl0 - xl1) * 5 / 6;
    	// A fifth mark level of 6 or more moves the blue band's end to the level-1 mark.
    	if( levels[4] >= 6 ) xl5 = xl1;
    	// Same interpolation at four sixths: 30 - (-30) = 60 for the example above.
    	int xl6 = xl0 - (xl0 - xl1) * 4 / 6;

    	bandPaint.setColor(Color.BLUE); 
  	    canvas.drawRect(paddingLeft, 0, xl5, height/5, bandPaint);
  	    bandPaint.setColor(Color.YELLOW);
  	    canvas.drawRect(xl5, 0, xl6, height/5, bandPaint);
  	    bandPaint.setColor(Color.GREEN);
  	    canvas.drawRect(xl6, 0, x0, height/5, bandPaint);
  	    
	    // The bands are drawn first so the bar and thumb are painted over them.
	    super.onDraw(canvas);
    }

}
