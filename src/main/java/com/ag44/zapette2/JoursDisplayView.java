/*
 * Draws a row of seven equal cells, one per bit of the `jours` mask. Each cell gets a coloured
 * outline, and the cell is filled solid when its bit is set. Callers change the mask through
 * `setData`, which triggers a redraw. Colours come from `Database.tabCols`, shifted by one so that
 * cell 0 uses entry 1 and the last cell wraps to entry 0.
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
import android.view.View;

import java.util.ArrayList;

public class JoursDisplayView extends View
{

    ArrayList<LinearGradient> tabColors = new ArrayList<LinearGradient>();
    String day="";
    int nDay=-1;
    int nDay2=-1;
    int hod=0;
    int pendingOffset = 0;
    Paint paintFond = new Paint();
    Paint paintFondTour = new Paint();
    Paint paint = new Paint();
    Paint paintTick = new Paint();
    Rect bounds = new Rect();
    Paint p=new Paint();
    LinearGradient lgOrange;
    Matrix m = new Matrix();
    int sizetextchaine=0;
    /**
     * Bit mask with bit i standing for cell i; the default 23 is binary 10111, so cells 0, 1, 2
     * and 4 start filled.
     */
    int jours=23;

    /**
     * Replaces the whole mask, and `invalidate` schedules `draw` so the new cells appear.
     */
    public void setData(int days)
    {
        jours= days;
        invalidate();
    }

    public JoursDisplayView(Context context) {
        super(context);
        lgOrange= new LinearGradient(0, 0, 0, 100, Color.LTGRAY, Database.tabCols[1], Shader.TileMode.CLAMP);
    }

    public JoursDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lgOrange= new LinearGradient(0, 0, 0, 100, Color.LTGRAY, Database.tabCols[1], Shader.TileMode.CLAMP);
        int i;
        // Builds seven vertical gradients from `tabCols[0..6]`; `modifColor` with factor 1 keeps
        // each channel, so start and end colours match.
        for (i=1;i<=7;i++)
        {
            int c=Database.tabCols[i-1];
            int c2= Color.rgb(modifColor(Color.red(c),1),modifColor(Color.green(c),1),modifColor(Color.blue(c),1));
            LinearGradient lg= new LinearGradient(0, 0, 0, 50, c, c2, Shader.TileMode.MIRROR);
            this.tabColors.add(lg);
        }
    }

    public JoursDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lgOrange= new LinearGradient(0, 0, 0, 100, Color.LTGRAY, Database.tabCols[1], Shader.TileMode.CLAMP);
        int i;
        for (i=1;i<=7;i++)
        {
            int c=Database.tabCols[i-1];
            int c2= Color.rgb(modifColor(Color.red(c),1),modifColor(Color.green(c),1),modifColor(Color.blue(c),1));
            LinearGradient lg= new LinearGradient(0, 0, 0, 50, c, c2, Shader.TileMode.MIRROR);
            this.tabColors.add(lg);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        int w=getWidth();
        int h=getHeight();
        Database.log("JoursDisplayView - wxh="+w+"x"+h);

        paintFond.setStyle(Paint.Style.FILL);
        paintFond.setColor(Color.argb(00,150,150,150));
        paintFondTour.setColor(Color.WHITE);

        paintFondTour.setStrokeWidth(4);
        paintFondTour.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);


        p.setStyle(Paint.Style.STROKE);
        // Outline thickness scales with the view height, e.g. h=120 gives 15 px; integer division
        // yields 0 when h is below 8.
        int epaisseurBar=h/8;
        p.setStrokeWidth(epaisseurBar);

        int i;
        for (i=0;i<7;i++)
        {

                p.setColor(Database.tabCols[(i+1)%7]);
                // Each cell is `w/7` wide by integer division, e.g. w=100 gives 14-pixel cells
                // covering 98 px. The rectangle is inset by half the stroke plus 3 so the centred
                // stroke stays inside its cell.
                canvas.drawRect(i*(w/7)+epaisseurBar/2+3, epaisseurBar/2+3, (i+1)*(w/7)-epaisseurBar/2-3, h-epaisseurBar/2-3, p);

        }

        paintFond.setStyle(Paint.Style.FILL);
        p.setStyle(Paint.Style.FILL);

        // d walks 1, 2, 4 … 64, so the test checks bit i of `jours` for cell i; with 23, cells 0,
        // 1, 2 and 4 are filled.
        int d=1;
        for (i=0;i<7;i++)
        {
                p.setColor(Database.tabCols[(i+1)%7]);

                if (((d) & jours) >0) {
                    canvas.drawRect(i * (w / 7) + 3, 3, (i + 1) * (w / 7) - 3, h - 3, p);
                }

            d*=2;
        }

        super.draw(canvas);
    }
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        int wdp=100;
        int hdp=15;
        setMeasuredDimension(wdp,hdp);
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);

    }
    /**
     * Scales one 0–255 colour channel by d and caps the result at 255, e.g. 200 × 1.5 = 300
     * becomes 255.
     */
    public int modifColor(int cini, double d)
    {
        int cnew=((int)(cini*d));
        if (cnew>255) cnew=255;
        return cnew;
    }

}
