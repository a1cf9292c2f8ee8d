/*
 * Draws the strip above the programme grid: a weekday-coloured header naming the day at the grid's
 * left edge, seven coloured weekday bands, and a tick marking that day and hour. It reads and
 * writes the static ProgrammesView.programmesView fields x, dtnow and zoomX. From those formulas,
 * zoomX is pixels per second and x is the grid's horizontal offset in pixels. A horizontal fling
 * moves the grid by one day, asks Database to load the EPG, then redraws both views; a single tap
 * shows a hint. The fragment creates it with the one-argument constructor, which sets the static
 * instance, gesture detectors, gradients and touch listener.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ProgrammesDayView extends View implements View.OnTouchListener
{
	public static ProgrammesDayView programmesDayView = null;
	ArrayList<LinearGradient> tabColors = new ArrayList<LinearGradient>();//7 couleurs
	public int x=0;

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
	    
	    public boolean onDown(MotionEvent e) {
	        return true;
	    }
	    
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	    	return true;
	    }
	    
	   @Override
	    public void onLongPress(MotionEvent e) {
	       super.onLongPress(e);
	   }
	    
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	// Swiping right (positive velocity) goes back a day, swiping left goes forward.
	    	x=0;
	        int nSens = (velocityX > 0) ? -1 : 1;
	        
	        // Today at 00:00; only hours and minutes are zeroed, so seconds and milliseconds of
	        // now remain.
	        Calendar dtJ0 = Calendar.getInstance();
	        dtJ0.set(Calendar.HOUR_OF_DAY, 0);
	        dtJ0.set(Calendar.MINUTE, 0);
	        Calendar dtAched = Calendar.getInstance();
	        Calendar dtAched2 = Calendar.getInstance();
	        // Time at the grid's left edge: dtnow minus x*1000/zoomX ms, then shifted by 24 hours.
	        dtAched.setTimeInMillis(ProgrammesView.programmesView.dtnow.getTime() - (long)((double)(ProgrammesView.programmesView.x) * 1000.0 / ProgrammesView.programmesView.zoomX));
	        dtAched.add(Calendar.MINUTE, nSens * 60 * 24);
	        // Going before today bounces back to now with a vibration instead of scrolling.
	        if(dtJ0.after(dtAched)){
	        	Database.vibrate();
	        	ProgrammesView.programmesView.goNow();
	        	return true;
	        }
	        // New offset, e.g. zoomX 0.05 and a day forward gives -86,400,000*0.05/1000 = -4,320
	        // px.
	        ProgrammesView.programmesView.x = (int)((double)(ProgrammesView.programmesView.dtnow.getTime()  - dtAched.getTimeInMillis()) * ProgrammesView.programmesView.zoomX/(double)1000);

			dtAched2.setTimeInMillis(dtAched.getTimeInMillis());
	        // Right-edge time: width*1000/zoomX ms past the left edge, e.g. 1,080 px at 0.05 is 6
	        // hours. The EPG is requested up to there, in seconds.
	        dtAched2.add(Calendar.MILLISECOND, (int)(((double)1000*(double)ProgrammesView.programmesView.getWidth())/ProgrammesView.programmesView.zoomX));
			Database.demanderChargerEPG(dtAched2.getTimeInMillis()/(long)1000);
	        ProgrammesView.programmesView.refresh();
	   	    ProgrammesDayView.this.refresh();

	        return true;
	    }
	    
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	    	return true;
	    }
	    
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent event) {
	    	Toast.makeText(MainActivity.activity, getContext().getString(R.string.day_swipe), Toast.LENGTH_SHORT).show();
	    	Database.vibrate();
	        return super.onSingleTapConfirmed(event);
	    }
	};
	
	private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener
    = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
	
	    public boolean onScaleBegin (ScaleGestureDetector detector) {
			return true;
		}
		  
		
		public boolean onScale(ScaleGestureDetector detector) {
			return true;
		}
	};
	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetectorCompat mGestureDetector;
	
	public ProgrammesDayView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ProgrammesDayView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ProgrammesDayView(Context context)
	{
		super(context);//par le code
		programmesDayView = this;
		
		mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
		mGestureDetector = new GestureDetectorCompat(context, mGestureListener);//recoit les event en meme temps que la grille

		for(int i=1;i<=7;i++){
			// tabColors index 0 is Sunday, matching DAY_OF_WEEK minus 1 in draw.
			int col = Database.tabCols[i-1];
			int col2 = android.graphics.Color.rgb(modifColor(android.graphics.Color.red(col), 1.0), 
					modifColor(android.graphics.Color.green(col), 1.0), 
					modifColor(android.graphics.Color.blue(col), 1.0));
			 LinearGradient lg = new LinearGradient(0, 0, 0, 50, col, col2, Shader.TileMode.MIRROR);
			 tabColors.add(lg);
		}
		setOnTouchListener(this);
	}
	
	
	public boolean performClick() {
	    return super.performClick();     
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Both detectors see every event; the default handling runs only if neither consumed it.
		boolean  retVal = mScaleGestureDetector.onTouchEvent(event);
		retVal = mGestureDetector.onTouchEvent(event) || retVal;
		retVal = retVal || super.onTouchEvent(event);
		
		return retVal;
	}	

	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void refresh()
	{
		ViewCompat.postInvalidateOnAnimation(this);  // appelle draw()
	}
	
	//fond en degrades
	LinearGradient lgFond= new LinearGradient(0, 0, 0, 100, android.graphics.Color.LTGRAY, Database.tabCols[1], Shader.TileMode.CLAMP);
	Matrix shaderMatrix = new Matrix();
	int sizetextchaine = 0;
	Calendar cal = Calendar.getInstance();
	String day = "";
	int nDay = -1;
	int nDay2 = -1;
	int hod=0;
	int nowLineX=0;
	
	String txt = "";
	String month = "";

	@Override
    public void draw(Canvas canvas)
	{
		int w = getWidth();
		int h = getHeight();
		
		// The day shown is the one at the grid's left edge, using the same formula as the fling.
		cal.setTimeInMillis(ProgrammesView.programmesView.dtnow.getTime() - (long)((double)(ProgrammesView.programmesView.x) * 1000.0 / ProgrammesView.programmesView.zoomX));
		day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, getResources().getConfiguration().locale);
		nDay = cal.get(Calendar.DAY_OF_WEEK);//1=dimanche, 2=lundi
		// Converts Sunday=1..Saturday=7 into Monday=0..Sunday=6. Java's % keeps the sign, so
		// Sunday gives -1, then 6 after the correction.
		nDay2 = (nDay - 2) % 7;
		if(nDay2 < 0)
			nDay2 += 7;
		  
		txt = day.toUpperCase(Locale.getDefault()) + " ";
		// The month and date are added only on views wider than 200 px; English puts the month
		// first.
		if(w > 200){
			month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, getResources().getConfiguration().locale);
			if(getResources().getConfiguration().locale.getDisplayLanguage().toLowerCase().startsWith("english"))
				txt += " " + month.toUpperCase(getResources().getConfiguration().locale) + " " + cal.get(Calendar.DAY_OF_MONTH);
			else
				txt += cal.get(Calendar.DAY_OF_MONTH) + " " + month.toUpperCase(getResources().getConfiguration().locale);
		}
		//dessine un degrade
		lgFond = tabColors.get(nDay-1);
		shaderMatrix.reset();
		shaderMatrix.setTranslate(0, 0);
		// mise a l'echelle du degrade sur les 3/4 de la hauteur
		float gradientHeight = 100;
		// Stretches the 100-unit gradient over the top three quarters, e.g. h=80 scales by
		// 60/100=0.6.
		shaderMatrix.postScale(1, (h * 3 / 4) / gradientHeight, w, 0);
		lgFond.setLocalMatrix(shaderMatrix);
		
		paintFond.setShader(lgFond);
		paintFondTour.setColor(Color.WHITE);
		paintFondTour.setStrokeWidth(4);
		paintFondTour.setStyle(Paint.Style.STROKE);
		
		paint.setColor(Color.WHITE);
       
        // 18 dp in pixels.
        sizetextchaine = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, MainActivity.activity.getResources().getDisplayMetrics());
        paint.setTextSize(sizetextchaine);
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        
		paint.getTextBounds(txt, 0, txt.length(), bounds);

		canvas.drawRect(0, 0, w, h * 3 / 4, paintFond);
		canvas.drawText(txt, (w - bounds.width()) / 2, (h * 3 / 4 - bounds.height()) / 2 + bounds.height(), paint);

		//dessin des rect de couleurs
        for(int i=0;i<7;i++)
        {
        	// Band i uses tabCols[(i+1)%7], so Monday gets tabCols[1] and Sunday tabCols[0],
        	// matching the header colours. With integer widths, e.g. w=1000 gives 142 px bands,
        	// the bands end at 994.
        	paintBand.setColor(Database.tabCols[(i + 1) % 7]);
        	int wBand = w / 7;
        	canvas.drawRect(i * wBand, (h * 3 / 4), (i + 1) * wBand, h, paintBand);
        }
        
        hod = cal.get(Calendar.HOUR_OF_DAY);
        paintTick.setColor(Color.WHITE);
        // Tick position, e.g. Wednesday (2) at 18h on a 700 px view: (2+0.75)*100 = 275. Minutes
        // are ignored.
        int xtik = (int)((nDay2 + hod / 24.0F) * (w / 7.0F));
        nowLineX = xtik;
        canvas.drawRect(xtik, h * 3 / 4, xtik + 2, h, paintTick);

		super.draw(canvas);
	}
	
	/**
	 * Paints and bounds are reused by every draw call.
	 */
	Paint paintFond = new Paint();
	Paint paintFondTour = new Paint();
	Paint paint = new Paint();
	Paint paintTick = new Paint();
	Rect bounds = new Rect();
	Paint paintBand = new Paint();
	

	/**
	 * Scales one colour channel and caps it at 255; there is no lower bound.
	 */
	public int modifColor(int initValue, double multiply){
		int col = (int)((double)initValue * multiply);
  	  	if(col > 255)
  	  		col = 255;
  	  	return col;
	}
}
