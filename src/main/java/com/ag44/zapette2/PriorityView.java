/*
 * Custom view that draws a stack of up to five filled squares for a priority value, with fewer
 * squares and a redder color as the value rises. setPriority stores the value and invalidates, so
 * the next draw reflects it.
 */
package com.ag44.zapette2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PriorityView extends View
{
	/**
	 * Defaults to 2 until setPriority is called.
	 */
	int pri = 2;
	Paint paintBG= new Paint();
	Paint paintCarre= new Paint();
    public PriorityView(Context context)
    {
        super(context);
    }

    public PriorityView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PriorityView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
    
    public void setPriority(int priority)
    {
    	pri = priority;
    	invalidate();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    public void draw(Canvas canvas)
    {
    	super.draw(canvas);
    	paintBG.setStyle(Paint.Style.FILL);
    	paintBG.setColor(Color.rgb(60, 61, 60));
    	paintCarre.setStyle(Paint.Style.FILL);
    	paintCarre.setColor(Color.rgb(60, 207, 60));
    	int h = getHeight();
    	int w = getWidth();
    	// Two thirds of the height, less 5 px, is split among five squares, and the stack is
    	// centered vertically; for height 60, each square is 7 px and y is 12.
    	int h2 = h*2/3;
    	int h4 = h2 - 5;
    	int carres = 5;
    	int bande = 2;
    	int carreTaille = h4 / carres;
    	int y = h/6;
        y = (h - carreTaille*carres) / 2;
        // color shifts from green to red as the priority value grows
        paintCarre.setColor(Color.rgb(60+pri*28,200-pri*28,60));
        // Draws squares from the bottom (index 4) up to index pri: pri 2 draws three, pri 0 draws
        // all five, and 5 or more draws none.
        for(int i=carres-1;i >= pri ;i--)
        {
        	// Each square is inset by bande at both sides and by one pixel at top and bottom,
        	// which leaves gaps between squares.
        	canvas.drawRect(bande, y+1+i*carreTaille, w - bande, y+1+(i+1)*carreTaille - 1, paintCarre);
        }
    }

}
