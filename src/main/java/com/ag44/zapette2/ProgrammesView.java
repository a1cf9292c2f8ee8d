/*
 * Draws a scrollable, zoomable TV programme grid, with one row of height h per channel and time
 * along the horizontal axis at zoomX pixels per second. The current time sits at screen column x,
 * and the first row starts at y. Drags and flings move x and y through doScroll, which clamps
 * them, asks for more guide data once the right edge passes the last requested date, and refreshes
 * the day view. Pinches change zoomX or zoomY and then call goToTime to keep the left-edge time
 * fixed. Taps and long presses hit-test programme boxes with getEpgCoord, which uses the same
 * mapping as draw, and then open dialogs or TV actions; all data comes from the shared Database
 * lists.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ProgrammesView extends View implements View.OnTouchListener{



	//VARIABLES MEMBRES DEPL ET TAILLE   

	int x=0;  // x de l'heure actuelle a l'ecran
	int y=50;  // Y de la premiere chaine
	int h=60;  // h de 1 ligne d'epg
	/**
	 * Pixels per second of programme time; at 0.16 one hour spans 576 px. The constructor replaces
	 * this default with the saved setting.
	 */
	double zoomX=0.08;
	/**
	 * Row height multiplier; h is recomputed as 50*zoomY, so the saved default 2.0 gives h=100.
	 */
	double zoomY=1.0;
	int wChaines = 70; 
	Date dtnow =new Date();

	/**
	 * Set only by the one-argument constructor, which other classes and goSoiree reach through
	 * this static.
	 */
	public static ProgrammesView programmesView;
	ProgrammesFragment  fragmentParent = null;
	public boolean bInitialized=false;

	//VARIABLES TOUCHER  
	public EpgElem epgSelected = null;

	final int CONTEXT_MENU_GRILLE_VISUALISER = 1;
	final int CONTEXT_MENU_GRILLE_ENREGISTRER = 2;
	final int CONTEXT_MENU_GRILLE_AUTOREC = 3;

	/**
	 * Menu entries use the ids above, and the header reads the title of TvController.epg.
	 */
	@Override
	protected void onCreateContextMenu(ContextMenu menu) { 
		menu.setHeaderTitle(TvController.epg.title);
		menu.add(0, CONTEXT_MENU_GRILLE_VISUALISER, 0, "Visualiser");
		menu.add(0, CONTEXT_MENU_GRILLE_ENREGISTRER, 0, "Enregistrer");
		menu.add(0, CONTEXT_MENU_GRILLE_AUTOREC, 0, "Autorec");
		super.onCreateContextMenu(menu);
	}

	public ProgrammesView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr); 
	}

	public ProgrammesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only this constructor stores the static instance, builds both gesture detectors, loads the
	 * saved zoom, styles the dashed now line and registers the touch listener.
	 */
	public ProgrammesView (Context context)
	{
		super(context);

		programmesView = this;

		mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
		mGestureDetector = new GestureDetector(context, mGestureListener);

		zoomX=Database.getSettingFloat("zoomX",0.16f);
		zoomY=Database.getSettingFloat("zoomY",2.0f);
		h=(int)(50*zoomY);

		paintNow.setStrokeWidth(5);
		paintNow.setStyle(Style.STROKE);
		paintNow.setPathEffect(new DashPathEffect(new float[] {10, 10},0));

		setOnTouchListener(this);

	}

	//GLOBAL APPEL ********************************************************************
	public void chargerEpgManquant()
	{
		dtnow =new Date();

		// Seconds between now and the right screen edge: with width 1080, x=360 and zoomX 0.16
		// this is 720/0.16 = 4500 s, or 75 minutes ahead.
		double secondesBordDroit=-((x-getWidth())/zoomX);
		long epgdl1=(int)(dtnow.getTime()/1000)+(int)secondesBordDroit;
		
		// Only moves the requested date forward, so scrolling back never lowers it; a download
		// starts only when that date passes the last date already loaded.
		if(Database.epgdatedemandee<epgdl1)
		{
			Database.epgdatedemandee=Math.max(epgdl1,Database.epgdatedemandee);
			Calendar cal=Calendar.getInstance();
			cal.setTimeInMillis(epgdl1*1000);
			
			if(Database.epgdatedemandee>Database.epglastdate)
			{
				ThreadDownloadEPG.demanderChargerEPG(epgdl1);//télécharger les prochaines heures d'epg
			}
		}
	}

	//APPEL DEPL  ********************************************************************

	public void refresh()
	{
		chargerEpgManquant();
		invalidate();
	}
	/**
	 * The field initializer reads MainActivity.activity, so that must be set before this view is
	 * constructed.
	 */
	public Scroller scroller=new Scroller(MainActivity.activity);
	boolean scrolledLastFrame = false;
	@Override
	public void computeScroll()
	{
		// The scroller tracks absolute positions, but the grid needs per-frame deltas. On the
		// first frame of a fling the baseline is reset to the start position so the old
		// lastX/lastY do not produce a jump.
		if (scroller.computeScrollOffset()) 
		{
			if (!scrolledLastFrame)
			{
				lastX = scroller.getStartX();
				lastY = scroller.getStartY();
			}
			int dx = (scroller.getCurrX() - lastX );
			int dy = (scroller.getCurrY() - lastY);
			lastX = scroller.getCurrX();
			lastY = scroller.getCurrY();
			
			doScroll(dx,dy);

			scrolledLastFrame = true;
		}
		else
			scrolledLastFrame = false;
	}

	int lastX;
	int lastY;
	/**
	 * Fling bounds are wide so they never stop a fling themselves; doScroll does the real
	 * clamping.
	 */
	int max_left = 500000;
	int min_left = -500000;
	int max_top = 500000;
	int min_top = -500000;

	public void doScroll(int dx,int dy)
	{
		// Any scroll drops the current selection.
		programmesView.epgSelected = null;	
		
		x += dx;
		y += dy;
		// Lowest allowed y puts the last channel row on the bottom edge: 30 channels, h=100,
		// height 1500 gives -1500.
		int minH= - Database.tabChaines.size()*h+getHeight();

		// When there are too few channels to fill the screen, minH can exceed 50; y is then set to
		// minH and pulled back to 50 by the next check, so the first row stays under the 50 px
		// hour bar.
		if(y<=50 && y<minH)
			y=minH;

		if (y>50)
			y=50;

		// The now line may not go further right than two thirds of the width, and hitting this
		// limit also stops a running fling.
		if(x>getWidth()*2/3) 
		{	x=getWidth()*2/3; scroller.forceFinished(true); }

		chargerEpgManquant();

		refresh();

		ProgrammesDayView.programmesDayView.refresh();
	}

	public void doFling(int velocityX, int velocityY)
	{
		doFling(x,y,-velocityX, -velocityY, min_left,max_left,min_top,max_top);
	}

	/**
	 * Keeps only the dominant axis, so a fling moves either in time or across channels; with
	 * vx=800 and vy=-300 the vertical part is zeroed, and equal speeds count as vertical. Both
	 * callers pass negated speeds, and this method negates again, so the grid follows the finger.
	 */
	public void doFling(int x0, int y0, int velocityX, int velocityY, int minX,int maxX, int minY,int maxY)
	{
		if ((Math.abs(velocityX))>Math.abs(velocityY)) { velocityY = 0;velocityX =-velocityX; }
		else {velocityX = 0;velocityY =-velocityY; }

		scroller.fling(x0,y0, velocityX, velocityY, minX, maxX, minY, maxY);

		invalidate();
	}  

	/**
	 * Index into tabEPG from which the touch and draw loops start; it is updated by each draw.
	 */
	int firstProg = 0;//PREMIER EPG VISIBLE (EVITER DE BALAYER LES DEBUTS)

	/**
	 * Called on finger down to highlight the programme under the finger at once. Touches inside
	 * the channel column are ignored, and the first box that contains the point wins.
	 */
	public void selectionnerEpgTouche(float touchX, float touchY)
	{
		TvController.epg = null;
		epgSelected=null;
		refresh();

		for (int ii=firstProg;ii<Database.tabEPG.size();ii++)
		{ 
			getEpgCoord(Database.tabEPG.get(ii),rectOnTouch);
			if (!(touchX<wChaines)) 
			{	
				if (rectOnTouch.contains((int)touchX,(int)touchY))
				{
					programmesView.epgSelected=Database.tabEPG.get(ii);

					postInvalidateOnAnimation();
					return;
				}
			}
		}
	}
	
	Rect rectOnTouch = new Rect();
	/**
	 * Returns true only when a channel logo was hit; programme hits and misses return false, so
	 * onSingleTapConfirmed still goes on to call MainActivity.declencherPub after a programme
	 * dialog opens.
	 */
	public boolean clicXY(float touchX, float touchY,boolean bLongPress)
	{
		TvController.epg = null;
		epgSelected=null;
		refresh();

		if ((touchX<wChaines)) 
		{	
			// Row from the touch height: y=50, h=100 and touchY=260 give floor(2.1)=2, the third
			// channel.
			int iChaine=(int) Math.floor((touchY-y)/h); //index chaine

			if(iChaine>=0 && iChaine<Database.tabChaines.size())
			{
				Chaine c=Database.tabChaines.get(iChaine);
				Database.beep();

				if(bLongPress)//LONG PRESS
				{
					Database.vibrate();

					TvController.controller.visualiserRecordingSurTV(c.chid, "1");
					return true;
				}
				else 
				{
					Database.vibrate();

					TvController.controller.visualiserInfosChaine(c.chid);
					return true;
				}
			}
		}
		else
		{
			// Stops at the first box in tabEPG order that contains the point.
			for (int i=firstProg;i<Database.tabEPG.size();i++)
			{ 
				getEpgCoord(Database.tabEPG.get(i),rectOnTouch);

				if (rectOnTouch.contains((int)touchX,(int)touchY))
				{
					programmesView.epgSelected=Database.tabEPG.get(i);

					postInvalidateOnAnimation();

					break;
				}
			}
		}

		refresh();

		if(epgSelected!=null)
		{	
			Database.beep();

			if(bLongPress)//LONG PRESS
			{
				// A long press opens the recording dialog only if that programme has a recording;
				// otherwise nothing more happens.
				Enregistrement e= Database.getRecordingFromDvrId(epgSelected.dvrId);
				if(e!=null)
				{
					DialogFragmentRecordingProperties dialog = new DialogFragmentRecordingProperties();
					dialog.setEnregistrement(e);
					dialog.show(MainActivity.activity.getSupportFragmentManager(), "missiles");
				}
			}
			else 
			{
				DialogFragmentProperties dialog = new DialogFragmentProperties();
				Bundle args = new Bundle();
				args.putInt ("epgid", epgSelected.id);
				dialog.setArguments(args);
				dialog.show(MainActivity.activity.getSupportFragmentManager(), "missiles");
			}

			return false;
		}

		else return false;
	} 


	public void goToTime(long ltime)
	{
		goToTime(ltime,true);
	}
	/**
	 * Sets x so that ltime lands on screen column 0, since the column of a time t is
	 * x+(t-now)*zoomX/1000. When asked, it also requests guide data up to two hours after ltime.
	 */
	public void goToTime(long ltime,  boolean bLoadEpg)
	{
		x=(int) ((dtnow.getTime()-ltime)*zoomX/1000.0);

		Database.log("GoToTime: time="+ltime+" , x="+x);
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(ltime);
		c.add(Calendar.HOUR_OF_DAY,2);
		if (bLoadEpg)  Database.demanderChargerEPG(c.getTimeInMillis() / 1000);

		refresh();

		if(ProgrammesDayView.programmesDayView!=null)
			ProgrammesDayView.programmesDayView.refresh();
	}

	/**
	 * Today at 21:00 is shifted back by the channel column width in time, so 21:00 lands just
	 * right of the column; wChaines 100 at zoomX 0.16 is 625000 ms.
	 */
	public void goCeSoir()
	{
		scroller.forceFinished(true);
		Calendar c=Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY,21);
		c.set(Calendar.MINUTE,0);
		
		double ms=wChaines*1000/zoomX;
		c.add(Calendar.MILLISECOND, -(int)ms);
		goToTime(c.getTimeInMillis());
	}

	public void goSoiree()
	{
		scroller.forceFinished(true);
		Calendar c=Calendar.getInstance();
		
		// Time shown at screen column 0, so this jumps to 21:00 on the day currently displayed
		// rather than today.
		long t = (long) (ProgrammesView.programmesView.dtnow.getTime() - (ProgrammesView.programmesView.x* 1000.0/ ProgrammesView.programmesView.zoomX));
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY,21);
		c.set(Calendar.MINUTE,0);
		
		double ms=wChaines*1000/zoomX;
		c.add(Calendar.MILLISECOND, -(int)ms);
		
		goToTime(c.getTimeInMillis());
		
	}

	public void goNow()
	{ goNow(true); }
	public void goNow(boolean bLoadEpg)
	{
		scroller.forceFinished(true);

		Calendar c=Calendar.getInstance();
		// Puts now at a third of the width: with width 1080, goToTime ends up with x=360.
		double ms=(getWidth()/3)*1000/zoomX;
		c.add(Calendar.MILLISECOND, -(int)ms);
		goToTime(c.getTimeInMillis(),bLoadEpg);
	}

	// conversion chaines et dates en coordonnee d'ecran   ********************************************************
	
	Chaine chgetEpgCoord=null;
	/**
	 * Fills rect with the box of programme e: the row comes from the position of its channel in
	 * tabChaines, and the horizontal span comes from its start and duration. If the channel is not
	 * listed, top and bottom stay 0, so the box is empty and matches no touch. Errors are logged,
	 * not thrown.
	 */
	public void getEpgCoord(EpgElem e,Rect rect)
	{
		try{
			rect.set(0,0,0,0);

			for (int i=0;i<Database.tabChaines.size();i++)
			{
				int h2=h*i;
				chgetEpgCoord =Database.tabChaines.get(i);
				if (chgetEpgCoord .chid==e.channelid) {rect.top=y+h2; rect.bottom=h2+h+y;break;}
			}

			int debut=(int) ((e.start-dtnow.getTime()/1000)*(zoomX)+x);
			int largeur=(int)(e.duration*zoomX);
			int l2=debut+largeur;
			rect.left=debut; rect.right=l2;
		}
		catch(Exception ex){
			Database.err(ex);
		}
	}

	//Variables globales pour mesurer le temps d'execution
	long t0=System.currentTimeMillis();
	long t=System.currentTimeMillis();

	/**
	 * Logs the milliseconds elapsed since the last mesurerTemps(true) call.
	 */
	public void mesurerTemps(String txt)
	{
		//MEASURE TEMPS EXECUTION
		t=System.currentTimeMillis();
		Database.log("TEMPSEXECUTION = "+((t-t0))+"          "+txt);
	}

	public void mesurerTemps(boolean bStart)
	{
		if(bStart)
		{
			Database.log("TEMPSEXECUTION INIT ***********************************"); 
			t0=System.currentTimeMillis();
		}
	}
	Chaine ch=null;
	/**
	 * Runs at the start of every draw, so the column width follows h after a pinch and switches to
	 * the narrower rule once no channel has a null small logo.
	 */
	public int calculerLargeurChaines()
	{
		wChaines = 80;

		// If any channel lacks a small logo,
		// names are drawn and the column is min(h, width/6) but at least 80; otherwise min(h,
		// width/9) but at least 50. With h=100 and width 1080 both give 100.
		for (int iChaine=0;iChaine<Database.tabChaines.size();iChaine++)
		{			
			ch = Database.tabChaines.get(iChaine);
			if(ch.bmpLogoSmall==null){
				wChaines=Math.min(h,getWidth()/6);
				wChaines=Math.max(wChaines,80);
				return wChaines;}
		}

		wChaines=Math.min(h,getWidth()/9);
		wChaines = Math.max(wChaines,50);

		return wChaines;
	}

	// DRAW    ********************************************************************
	boolean bPaid = false;
	/**
	 * Fixed on the first draw at 48 hours ahead, and never moved after that, as the limit of the
	 * unpaid grid.
	 */
	Calendar caldemo = null;

	private String strSeason = "";
	/**
	 * Scratch paints, shapes, gradients and counters below are shared by every draw call, and
	 * their state carries over from one frame to the next.
	 */
	Paint paintBG = new Paint();
	Paint paintNow = new Paint();
	Paint paintTourchaine = new Paint();
	Paint paintFondchaine = new Paint();
	Paint paintbackChaines = new Paint();
	Paint paintBorderChaines = new Paint();
	Paint paintfontChaines = new Paint();
	Paint paintfontHeure = new Paint();
	Paint paintst = new Paint();
	Paint paintSelected = new Paint();
	Paint paintSchedule = new Paint();
	RectF rectfSchedule = new RectF();
	RectF rectf = new RectF();
	EpgElem epg = null;
	String status = "";
	Path path = new Path();
	long g = 0;
	int xx = 0;
	String txt = "";
	Calendar cal2 = Calendar.getInstance();
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	Rect bounds = new Rect();
	Paint paint = new Paint();
	Rect rect = new Rect();
	Calendar cal = Calendar.getInstance();
	int widthGradientEffect = 3;
	int i = 0;
	int l = 0;
	int w = 0;
	int r = 0;
	Enregistrement enr = null;
	Paint paintGradChaine = new Paint();
	Matrix m = new Matrix();
	LinearGradient lg = new LinearGradient(0.f, 0.f, 100, 0, Color.LTGRAY, Color.WHITE, Shader.TileMode.CLAMP);
	LinearGradient lgLGray = new LinearGradient(0.f, 0.f, 100, 0, Color.LTGRAY, Color.WHITE, Shader.TileMode.CLAMP);
	LinearGradient lgOrange = new LinearGradient(0.f, 0.f, 100, 0, Color.rgb(236, 135, 60), Color.WHITE, Shader.TileMode.CLAMP);
	LinearGradient lgDkgray = new LinearGradient(0.f, 0.f, 100, 0, Color.DKGRAY, Color.WHITE, Shader.TileMode.CLAMP);
	LinearGradient lgRed = new LinearGradient(0.f, 0.f, 100, 0, Color.RED, Color.WHITE, Shader.TileMode.CLAMP);
	LinearGradient lgDkLgGray = new LinearGradient(0.f, 0.f, 100, 0, Color.DKGRAY, Color.LTGRAY, Shader.TileMode.MIRROR);
	Bitmap bmp = null;
	float scale = 0;

	@Override
	public void draw(Canvas canvas) 
	{
		super.draw(canvas);
 
		wChaines=calculerLargeurChaines();

		// Paid is assumed until MainActivity reports that verification is done.
		bPaid=true;
		if(MainActivity.bVerified)
			bPaid=MainActivity.getPaid();
		if(caldemo==null)
		{
			caldemo=Calendar.getInstance();
			caldemo.add(Calendar.HOUR, 48);
		}

		// Déclaration, initialisation et dessin du fond bleu du canvas   ********************************************************
		dtnow =new Date();
		enr = null;
		paintBG.setColor(Color.rgb(7, 61, 95));
		
		paintBG.setStyle(Style.FILL);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paintBG);//Background des chaines EPGs

		paintNow.setColor(Color.BLUE);paintNow.setAlpha(100);

		//FOND CHAINE
		paintTourchaine.setStyle(Style.STROKE); paintTourchaine.setStrokeWidth(2);
		paintTourchaine.setColor(paintBG.getColor());//Bord des chaines

		paintFondchaine.setStyle(Style.FILL);
		paintFondchaine.setColor(Color.WHITE);//Fond chaines des epg (couleur de base)	

		paintbackChaines.setColor(Color.DKGRAY);//Fond des chaines de gauche
		paintfontChaines.setColor(Color.WHITE);
		paintfontHeure.setColor(Color.WHITE);

		// FICHE PAIEMENT **************************
		if(!bPaid && XTomillis(x) > caldemo.getTimeInMillis())
		{
			paint.setAntiAlias(true);
			paint.setTextSize(50);
			paint.setColor(Color.WHITE);

			txt = getContext().getString(R.string.grille_demo_msg1) ;
			paint.getTextBounds(txt, 0, txt.length(), bounds);
			canvas.drawText(txt, wChaines + (getWidth() - wChaines-bounds.width()) / 2, getHeight() / 2 - getHeight() / 20, paint);

			txt = getContext().getString(R.string.grille_demo_msg2) + " 48H";
			paint.getTextBounds(txt, 0, txt.length(), bounds);
			canvas.drawText(txt, wChaines + (getWidth() - wChaines-bounds.width()) / 2, getHeight() / 2 + getHeight() / 20, paint);
		}

		// AFFICHAGE DES EPGS **********************************************************************************************
		paint.setTextSize(20);
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(h*0.45f);
		paint.setTextScaleX(0.84f);
		paint.setAntiAlias(true);
		l=0; w=0; r=0;
		i=0;
		// This loop finds, in tabEPG order, the first
		// programme whose right edge reaches the channel column; later loops start there. If none
		// does, firstProg keeps its previous value.
		for (int iEpg=0;iEpg<Database.tabEPG.size();iEpg++)
		{
			l=(int)((Database.tabEPG.get(iEpg).start-dtnow.getTime()/1000)*(zoomX)+x);
			epg =Database.tabEPG.get(iEpg);
			w=(int)(epg.duration*zoomX);
			r=l+w;
			if (r>=wChaines)
			{
				epg.bmpImage = null;
				firstProg = iEpg;

				break;
			}
		}

		// Rows fully above the screen are skipped, and the loop ends at the first row that starts
		// below the bottom.
		for (int iChaine=0;iChaine<Database.tabChaines.size();iChaine++) // Balaiement de toutes les chaines 
		{
			i=h*iChaine; ch =Database.tabChaines.get(iChaine);
			if((y+i+h)<0)continue;
			if((y+i)>getHeight())break;

			for (int iEpg=firstProg;iEpg<Database.tabEPG.size();iEpg++)
			{
				epg =Database.tabEPG.get(iEpg);
				if(epg==null)continue;

				if(epg.channelid != ch.chid)
					continue;

				// Unpaid users see no programme starting after the demo limit; the rest of this
				// row, in tabEPG order, is skipped.
				if(!bPaid && epg.start > caldemo.getTimeInMillis()/1000)
					break;

				// Détermination de la position et de la taille du rectangle correspondant à l'emission   ********************************************************
				this.getEpgCoord(epg,rect);

				l = rect.left;
				w = (int)(epg.duration*zoomX);
				r=l+w;

				// Boxes ending left of the channel column are skipped, and the row stops at the
				// first one starting past the right edge. A box that starts under the column is
				// cut to begin at it.
				if ((r<wChaines)) continue;				//Si l'emission dépasse pas le debut d'epgs 
				else if(l>getWidth()) break;			//Si emission dépasse a droite de l'ecran (on arrete la ligne)

				// Chargement de l'enregistrement correspondant a l'emission
				l=Math.max(l,wChaines);

				int colorOrange = Color.rgb(236, 135, 60);
				int colorLGray= Color.rgb(215, 215, 215);
				int colorDkLGray= Color.rgb(180, 180, 185);

				enr=Database.getRecordingFromEpg(epg);

				boolean bDefault = true;

				status= (enr!=null?enr.status:"");
				lg = lgLGray;

				// Scheduled boxes fade from orange, recording from red and missed from dark grey;
				// a non-empty recording error forces dark grey whatever the status.
				if (status.equals("scheduled"))
				{	bDefault=false; lg= lgOrange; }
				else if (status.equals("recording"))
				{	bDefault=false; lg= lgRed; }
				else if (status.equals("missed"))  
				{	bDefault=false;  lg= lgDkgray; }
				else
				{}

				if(enr!=null && !enr.error.equals("") ) 
				{
					lg= lgDkgray;
				}

				// The gradients are defined over 0..100 px, so this shifts them to l and stretches
				// them by (r-l)/100: l=200, r=450 gives a scale of 2.5 and a fade from the status
				// colour at 200 to white at 450.
				m.reset();
				m.setTranslate(l,y+i);  

				m.postScale((r-l)/100f, 1f, l,y+i);

				lg.setLocalMatrix(m);
				paintFondchaine.setShader(lg);

				rectf.set(l,y+i,r,y+i+h-1);

				canvas.drawRect(rectf,paintFondchaine);

				rectf.set(l,y+i,r,y+i+h-1);
				canvas.drawRect(rectf,paintTourchaine);

				// affichage PETITE IMAGE DANS L'EPG
				int TAILLEIMGDANSEPG = 0;

				// Images are drawn only when the grid setting is on and the programme is prime
				// time. The text is then pushed right by the image width plus 4 px: a 16:9 image
				// with h=100 gives 177+4=181.
				if(Database.getImageInGrid()  &&  !epg.image.equals("") )
				{
					if(epg.bIsPrimeTime )
					{
						epg.preLoadIllu();
						bmp=epg.bmpImage;

						if(bmp!=null)
						{
							TAILLEIMGDANSEPG=(int) ((((float)bmp.getWidth())/bmp.getHeight())*(h));
							TAILLEIMGDANSEPG +=4;

							float ratio = (float)bmp.getWidth()/bmp.getHeight();
							Rect src  = new Rect(0,0,bmp.getWidth(),bmp.getHeight());
							Rect dest = new Rect(l+2,y+i+2,l+2+(int)(ratio*(h)),y+i+h-2);

							canvas.drawBitmap(bmp,src,dest,null);
						}


					}
				}

				if(epgSelected!=null)
					if (epgSelected.id==(epg.id)) 
					{
						// A plain box gets a yellow fill, but a status-coloured box gets only a
						// yellow outline so its colour stays visible.
						if(bDefault)
							paintSelected.setStyle(Style.FILL);
						else 
							paintSelected.setStyle(Style.STROKE);

						paintSelected.setAlpha(250);
						paintSelected.setStrokeWidth(4);
						paintSelected.setColor(Color.YELLOW);
						rectfSchedule.set(l+3+TAILLEIMGDANSEPG,y+i+3,r-2,y+i+h-4);
						canvas.drawRect(rectfSchedule, paintSelected); 
					}

				paint.setColor(Color.rgb(30, 30, 30));
				paint.setTypeface(Typeface.DEFAULT_BOLD);	paint.setAntiAlias(true);
				canvas.drawText(epg.title,l+5+TAILLEIMGDANSEPG,y+i+((h)*3)/5,paint);

				String soustitre = epg.subtitle.trim();
				strSeason = epg.getSaisonEpisodeLib().replace(" ","");
				// Season/episode label and subtitle are joined, and the result is cut to 40
				// characters before drawing on the lower line of the box.
				String libelle = (soustitre.equals("") ? strSeason : strSeason + " " + soustitre).trim();

				if(!libelle.equals(""))
				{
					paintst.setColor(Color.rgb(50, 50, 50));
					paintst.setTextSize(0.33f*(h));
					paintst.setTextScaleX(0.9f);
					paintst.setAntiAlias(true);
					canvas.drawText("  "+ libelle.substring(0,Math.min(libelle.length(),40)),l+TAILLEIMGDANSEPG,y+i+(h)-(h)/10, paintst);	
				}

			}

			//REMPLISSAGE DES A VENIR
			for (int iUpcoming=0;iUpcoming<Database.tabUpcoming.size();iUpcoming++)
			{ 
				enr=Database.tabUpcoming.get(iUpcoming);

				if(enr.channel==ch.chid)
				{

					// Red strip in the top fifth of the row covering the recording with its
					// margins: start_real 1000, stop_real 4600, startExtra 5, stopExtra 10 gives
					// 700 to 5200 seconds.
					int l2=(int)((enr.start_real-enr.startExtra*60-dtnow.getTime()/1000)*(zoomX)+x);
					int w2=(int)((enr.stop_real+(enr.startExtra+enr.stopExtra)*60-enr.start_real)*(zoomX));
					int r2=l2+w2;

					paintSchedule.setColor(Color.argb(150,0xFE, 0x00, 0x00));
					rectfSchedule.set(l2,y+i,r2, y+i+ h/5-1);
					canvas.drawRect(rectfSchedule,paintSchedule);
				}
			} 

		}

		// AFFICHAGE DEL'HEURE ACTUELLE **************************************       
		path.reset();
		// The control point lies on the line, so the quad draws a straight dashed vertical line at
		// the now column.
		path.moveTo(x, 0);
		path.quadTo(x,0 ,x, getHeight());
		canvas.drawPath(path, paintNow);

		// AFFICHAGE DE LA COTE DE GAUCHE DES CHAINES   **********    

		paintBorderChaines.setShader(new LinearGradient(0.f, 0.f, wChaines, 0, Color.DKGRAY, Color.LTGRAY, Shader.TileMode.MIRROR));

		// The channel column is drawn after the programmes so that it covers boxes scrolled under
		// it.
		for (int iChaine=0;iChaine<Database.tabChaines.size();iChaine++)
		{ 
			try{ ch =Database.tabChaines.get(iChaine);}
			catch(Exception e){break;}

			i=h*iChaine;

			canvas.drawRect(0 ,y+i, wChaines, y+i+ h,paintbackChaines);
			canvas.drawRect(0,(y+i+h)-1,wChaines,y+i+h+1,paintBorderChaines);

			if(ch.bmpLogoSmall!=null)  //LOGOS CHAINES quand chargees
			{

				// Fit the logo by width, then by height if it is too tall: a 100x100 logo with
				// wChaines 100 and h 60 gives scale 0.6, or 60x60.
				scale=(float)wChaines/ch.bmpLogoSmall.getWidth(); //Scale initialisé sur largeur
				if(ch.bmpLogoSmall.getHeight()*scale>h) //Si la hauteur depasse h
					scale=(float)h/ch.bmpLogoSmall.getHeight(); //Scale calculé sur la hauteur

				int wimg=(int)(scale*ch.bmpLogoSmall.getWidth());
				int himg=(int)(scale*ch.bmpLogoSmall.getHeight());

				canvas.drawBitmap(ch.bmpLogoSmall,new Rect(0,0,ch.bmpLogoSmall.getWidth(),ch.bmpLogoSmall.getHeight()),new Rect(2+(wChaines-wimg)/2, 2+y+i+(h-himg)/2,(wChaines-wimg)/2+wimg-2, -2+y+i+h-(h-himg)/2),null);


			}
			else
			{	//NOMS CHAINES -> quand rien d'autre !
				paintfontChaines.setAntiAlias(true);
				paintfontChaines.setTextSize(Math.min(30,h*5/12));
				paintfontChaines.setTextScaleX(0.84f);
				Paint pc=new Paint(paintfontChaines);

				pc.setColor(Color.BLACK);
				pc.setFakeBoldText(true);

				String nomChaine = ch.channelName.replace(" ","\r\n");
				pc.getTextBounds(nomChaine, 0, nomChaine.length(), bounds);

				Paint pc2=new Paint(paintbackChaines);
				pc2.setAlpha(180);

				int xx=0;
				if(bounds.width()<wChaines)
					xx = Math.min((wChaines-bounds.width()) / 2,wChaines / 10);

				// Translucent dark box behind the name, then the name in black offset by 1 px
				// under the white one, for a shadow.
				canvas.drawRect(0 ,y+i-(h-bounds.height())/2-bounds.height()+h,bounds.width()+4,y+i-(h-bounds.height())/2+h+3,pc2);
				canvas.drawText(ch.channelName.replace(" ","\r\n"),1+xx,y+i-(h-bounds.height())/2+1+h,pc);
				canvas.drawText(ch.channelName.replace(" ","\r\n"),0+xx,y+i-(h-bounds.height())/2+h,paintfontChaines);
			}

			// EXTENSION CHAINE DE GAUCHE ***************     
			// EFFET DE PROGRESSION ********************
			m.reset();
			m.setTranslate(wChaines-widthGradientEffect,y+i);  
			m.postScale(widthGradientEffect/100f, 1f, wChaines-widthGradientEffect, y+i);

			lgDkLgGray.setLocalMatrix(m);
			paintGradChaine.setShader(lgDkLgGray);
			paintGradChaine.setAlpha(100);		
			canvas.drawRect(wChaines-widthGradientEffect ,y+i, wChaines, y+i+ h,paintGradChaine);

		}
		paintbackChaines.setColor(Color.rgb(30, 30, 30));
		// The 50 px hour bar is painted over the rows, matching the y limit of 50 in doScroll and
		// onScale.
		canvas.drawRect(0, 0, getWidth(), 50, paintbackChaines);//fond de la barre des heures

		// AFFICHAGE DE LA TRAME HEURES SOUS LE TOP **********    

		cal.setTime(dtnow);cal.add(Calendar.HOUR_OF_DAY,-1);cal.set(Calendar.MINUTE,0);cal.set(Calendar.SECOND,0);cal.set(Calendar.MILLISECOND,0);
		int yh=35;
		for (i=-15;i<=1440*2;i++)
		{
			xx=millisToX(g=cal.getTimeInMillis()+i*600000);
			// This is the last part of draw, so returning here only ends the hour bar.
			if (xx>getWidth()+50) return;// Stop dessin heures si dépasse l'écran (pas d'affichage)
			if (xx<-50) continue;
			cal2.setTimeInMillis(g);
			if (i%3==0)
			{
				paintfontHeure.setFakeBoldText((i%2==0));
				paintfontHeure.setTextSize((i%2==0)?20:16);
				
				paintfontHeure.setTextSize((i%2==0)?Math.min(32,h*5/10):Math.min(27,h*5/10)-4);
				paintfontHeure.setAntiAlias(true);
				txt = sdf.format(cal2.getTime());

				paintfontHeure.getTextBounds(txt, 0, txt.length(), bounds);
				paintfontHeure.setStrokeWidth((i%2==0?3:2));
				canvas.drawText(txt,xx-bounds.width()/2,yh,paintfontHeure);
				canvas.drawLine(xx,50-11,xx,50,paintfontHeure);
			}
			else
			{
				paintfontHeure.setStrokeWidth(1);
				canvas.drawLine(xx,50-10,xx,50, paintfontHeure);


			}
		}
	}

	/**
	 * Time at screen column 0 when the now line is at column x: x=360 at zoomX 0.16 is 2250000 ms
	 * before dtnow.
	 */
	public long XTomillis(long x)
	{			
		return (long) (((dtnow.getTime()*zoomX)-x*1000)/zoomX);
	}

	/**
	 * Used by the hour bar to place each tick relative to the now column.
	 */
	public int millisToX(long timemillis)
	{
		return (int) (((timemillis - dtnow.getTime()-this.x) * zoomX)/1000) + this.x;
	}

	@Override 
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override 
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// The first layout with a real width runs goNow once, because it needs the width to place
		// now at one third.
		if(!bInitialized&&getWidth()>0)
		{
			bInitialized=true;
			goNow();
		}

		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Let the ScaleGestureDetector inspect all events.
		boolean bScale = mScaleGestureDetector.onTouchEvent(event);

		boolean ret = mGestureDetector.onTouchEvent(event);
		return ret || bScale || super.onTouchEvent(event);
	}
	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetector mGestureDetector;


	private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() 
	{
		private long datedeb = 0;
		private double ydeb = 0;

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) 
		{
			// Saved zoom values are read back by the constructor the next time the view is built.
			Database.setSetting("zoomX", (float)zoomX);
			Database.setSetting("zoomY", (float)zoomY);
			
			super.onScaleEnd(detector);
		}


		private float lastSpanX;
		private float lastSpanY;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) 
		{
			lastSpanX = detector.getCurrentSpanX();
			lastSpanY = detector.getCurrentSpanY();

			// Records the left-edge time and the top row offset from the vertical centre in
			// unzoomed units, so zooming keeps the left edge time and the channel at mid-screen
			// fixed.
			datedeb=XTomillis(x);
			
			ydeb = (y-getHeight()/2)/zoomY;

			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) 
		{
			float spanx = detector.getCurrentSpanX();
			float spany = detector.getCurrentSpanY();
			
			// The wider span axis decides: horizontal pinches change zoomX, with a floor of 0.05
			// and no ceiling, and vertical ones change zoomY, clamped to 0.7..10, so h goes from
			// 35 to 500.
			if(spanx>spany)
			{
				float perscale = spanx/lastSpanX;
				zoomX*=perscale;
				if(zoomX<0.05)
					zoomX=0.05;

				lastSpanX=spanx;
				lastSpanY=spany;
			}
			else
			{
				Database.log("SCALE lastSpanY="+lastSpanY+", spanY="+spany);

				float perscale = spany/lastSpanY;

				zoomY*=perscale;
				if(zoomY<0.7)
					zoomY=0.7;
				if(zoomY>10)
					zoomY=10;

				h = (int) (50 * zoomY);
				
				
				// y=-450, height 1000 and zoomY 2 give ydeb -475; at zoomY 3 y becomes -925, and
				// the mid-screen row stays channel 9.5 in both cases.
				y = (int)(zoomY * ydeb) + getHeight()/2 ;

				int minH= - Database.tabChaines.size()*h+getHeight();
 
				if(y<=50 && y<minH)
					y=minH;
				 
				if (y>50)
					y=50;

				lastSpanX=spanx;
				lastSpanY=spany;
			}

			//GO TO TIME
			goToTime(datedeb);

			return true;
		}}; 

		private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) 
			{
				if(clicXY(e.getX(),e.getY(),false)) 
					return true;

				MainActivity.declencherPub() ;

				return super.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onDown(MotionEvent e) //Event Detect on Touching Down
			{
				// Highlights the touched programme immediately and stops any running fling.
				selectionnerEpgTouche(e.getX(),e.getY());

				scroller.forceFinished(true);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				clicXY(e.getX(),e.getY(),true);

				super.onLongPress(e);
			}
			 
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				// GestureDetector distances are previous minus current, so they are negated to
				// move the grid with the finger.
				doScroll(-(int)distanceX,-(int)distanceY);

				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				doFling(x,y,(int)-velocityX,(int)-velocityY, min_left,max_left,min_top,max_top);

				return true;
			}


			@Override 
			public boolean onDoubleTap(MotionEvent e)
			{
				// Consumes double taps so they trigger no action.
				return true;
			}

		};


	}
