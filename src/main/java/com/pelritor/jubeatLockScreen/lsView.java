/*
 * Draws and animates the lock screen: a gradient, rising star bitmaps, fading lines between stars,
 * a dotted track with a draggable object, an album-art thumbnail with an enlarged preview while
 * dragging, and a clock. A Handler loop advances all motion every _timer_tick milliseconds and
 * calls invalidate. onTouchEvent moves obj_x and calls unlock once the drag passes the end of the
 * track. The owner must set scr_wid, scr_hei, _parent and the album lists before init, and onDraw
 * draws nothing until drawInit sets isInit.
 */
package com.pelritor.jubeatLockScreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

public class lsView extends View {
	/**
	 * Parallel to type_stars, whose values from 0 to starTypeCnt-1 index bitmap_stars.
	 */
	ArrayList<Point> stars = new ArrayList<Point>();
	ArrayList<Integer> type_stars = new ArrayList<Integer>();
	ArrayList<Bitmap> bitmap_stars = new ArrayList<Bitmap>();
	Bitmap b_target;
	Bitmap b_ld;
	Bitmap b_obj;
	Bitmap albumart_bitmap;
	GradientDrawable g;
	Paint p_line, p_linedot, p_font, p_albumart;
	ArrayList<Rect> lines = new ArrayList<Rect>();
	/**
	 * Parallel to lines. Each value is a remaining lifetime that also serves as the line's alpha,
	 * clamped to 255 when drawn.
	 */
	ArrayList<Integer> lines_time = new ArrayList<Integer>();
	ArrayList<String> albumart_path = new ArrayList<String>();
	ArrayList<String> albumart_title = new ArrayList<String>();
	boolean io_error = false;
	boolean isInit = false;
	/**
	 * Alpha and offset of the enlarged album preview, raised while dragging and faded after
	 * release.
	 */
	int a_alpha, a_top;
	ArrayList<String> day = new ArrayList<String>();
	Handler h;
	boolean dragStart = false;
	boolean _timer = false;
	int _timer_tick = 20;
	int albumart_index;
	int scr_wid, scr_hei;
	Activity _parent;
	/**
	 * Equals the four star bitmaps that init adds, so random types always index a loaded bitmap.
	 */
	final int starTypeCnt = 4;
	final int starCnt = 25;
	Calendar c;
	
	int obj_x = 20;
	int padding_side=20;
	int padding_bottom=100;
	int img_wid=100;
	int img_hei=100;
	boolean showClock = true;
	
    public lsView(Context context) {
        super(context);
    }
    
    public void drawInit() {
		p_linedot = new Paint();
		p_line = new Paint();
		p_albumart = new Paint();
		p_font = new Paint();
		
		g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF0E1531, 0xFFB5B8BF });
		g.setShape(GradientDrawable.RECTANGLE);
		g.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		// The gradient fills the screen, so scr_wid and scr_hei must be set before this runs.
		g.setBounds(new Rect(0, 0, scr_wid, scr_hei));
		p_line.setColor(0xCCffffff);
		p_line.setAntiAlias(true);
		p_albumart.setColor(0x99ffffff);
		c = Calendar.getInstance();
		
		// Ordered from Sunday so that DAY_OF_WEEK minus 1 indexes it.
		day.add("일");day.add("월");day.add("화");day.add("수");day.add("목");day.add("금");day.add("토");
		
		p_font.setAntiAlias(true);

		isInit = true;
		
		Log.e("init", "drawInit ok");
    }
    
    @Override public void onDraw(Canvas canvas) {
    	//start frame
    	if ( !isInit ) return;
    	
    	g.draw(canvas);

    	//putting image
    	for ( int _x=padding_side; _x<scr_wid-180; _x+=40 ) {
    		p_linedot.setAlpha(_x>obj_x?120:255);
    		canvas.drawBitmap(b_ld, _x, scr_hei-190, p_linedot);
       	}
    	
    	for ( int i=0; i<stars.size(); i++ ) {
    		canvas.drawBitmap(bitmap_stars.get(type_stars.get(i)), stars.get(i).x, stars.get(i).y, null);
    	}
    	
    	for ( int i=0; i<lines.size(); i++ ) {
    		int _a = lines_time.get(i); 
    		// Lifetimes start between 255 and 755, so the alpha stays full until the value falls
    		// below 255.
    		p_line.setAlpha(_a>255?255:_a);
    		canvas.drawLine(lines.get(i).left, lines.get(i).top, lines.get(i).right, lines.get(i).bottom, p_line);
    	}
    	
    	canvas.drawBitmap(b_obj, obj_x, scr_hei-200, null);
    	
    	//draw albumart base
    	p_albumart.setColor(0x99ffffff);
    	// A 110px square frame in the lower right, with the art drawn 5px inside it at 100px.
    	canvas.drawRect(new Rect(scr_wid-135, scr_hei-195, scr_wid-25, scr_hei-85), p_albumart);
    	//draw albumart
		Bitmap _b = albumart_bitmap;
		canvas.drawBitmap(_b, new Rect(0,0, _b.getWidth(), _b.getHeight()), new Rect(scr_wid-130, scr_hei-190, scr_wid-30, scr_hei-90), null);
    	
		//draw album on point.y
		if ( a_alpha > 0 ) {
			// In portrait the preview is a square of side scr_wid-200 starting at y=300+a_top. For
			// example, scr_wid=480 gives a 280px box from x=100 to 380, with the image inset by
			// 5px.
			if ( scr_hei > scr_wid ) {
				p_albumart.setAlpha(a_alpha);
				canvas.drawRect(new Rect(100, a_top+300, scr_wid-100, scr_wid-200+300+a_top), p_albumart);
				// Becomes 200 near the end of the slide; otherwise it is a_alpha.
				p_albumart.setAlpha(obj_x>scr_wid-200?200:a_alpha);
				canvas.drawBitmap(_b, new Rect(0,0, _b.getWidth(), _b.getHeight()), new Rect(105, 305+a_top, scr_wid-105, scr_wid-210+305+a_top), p_albumart);
			} else {
				p_albumart.setAlpha(a_alpha);
				// In landscape the preview moves horizontally by a_top from x=500, as a square of
				// side scr_hei-260.
				canvas.drawRect(new Rect(a_top+500, 40, scr_hei-260+500+a_top, scr_hei-220), p_albumart);
				p_albumart.setAlpha(obj_x>scr_wid-200?200:a_alpha);
				canvas.drawBitmap(_b, new Rect(0,0, _b.getWidth(), _b.getHeight()), new Rect(505+a_top, 45, scr_hei-270+505+a_top, scr_hei-225), p_albumart);
			}
		}
    	//draw string
    	if ( showClock ) {
	    	c = Calendar.getInstance();
	    	int hour = c.get(Calendar.HOUR_OF_DAY);
			p_font.setTextSize(120);
			p_font.setColor(0xCCffffff);
			// HOUR is the 12-hour field, 0 in the noon and midnight hours, shown as 12; the am/pm
			// label below comes from HOUR_OF_DAY.
			canvas.drawText(String.format("%2d:%02d", c.get(Calendar.HOUR)==0?12:c.get(Calendar.HOUR), c.get(Calendar.MINUTE)), 100, 150, p_font);
			p_font.setTextSize(36);
			p_font.setColor(0x66ffffff);
			canvas.drawText(hour>=12?"오후":"오전", 20, 150, p_font);
			// MONTH counts from 0, hence the +1.
			canvas.drawText(String.format("%d월 %d일 (%s)", c.get(Calendar.MONTH)+1, c.get(Calendar.DATE), day.get(c.get(Calendar.DAY_OF_WEEK)-1)), 20, 220, p_font);
			p_font.setTextSize(18);
			// With io_error the title is the error message and is shown as it is. Otherwise it is
			// quoted inside the unlock line.
			canvas.drawText(String.format(io_error?"%s":"\"%s\"를 해금!", albumart_title.get(albumart_index)), 20f, 260f, p_font);
    	}
    }

    @Override public boolean onTouchEvent(MotionEvent event){
    	int px = (int)event.getX(); 
    	int py = (int)event.getY(); 
    	
   		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
   			Log.e("mouse", String.format("down - %d, %d", px, py));
   			// The hit box is fixed around the object's starting spot, x from 10 to 130 and y from
   			// scr_hei-200 to scr_hei-80 with the defaults. The preview starts 20px up and
   			// transparent.
   			if (!dragStart && px > padding_side-10 && px < padding_side+img_wid+10 && py > scr_hei-200 && py < scr_hei+img_hei-180 ) {
   				dragStart = true;
   				a_top = -20;
   				a_alpha = 0;
   			}
   		} 
   		
   		// The unlock threshold. For example, scr_wid=480 gives 360 with the defaults.
   		int p_end = scr_wid-padding_side-img_wid;
   		
   		if ( event.getAction() == MotionEvent.ACTION_MOVE && dragStart ) {
   			// Positions at or left of padding_side are ignored, and reaching p_end unlocks at
   			// once.
   			if ( px > padding_side && px < p_end ) 
   				obj_x=px;
   			else if ( px >= p_end ) unlock();
   		} 
   		
   		if ( event.getAction() == MotionEvent.ACTION_UP ) {
   			if ( dragStart && px >= p_end ) unlock();
   			
   			// A short release only ends the drag. The timer then slides obj_x back.
   			if ( dragStart && px < p_end ) {
   				dragStart = false;
   				Log.e("mouse", String.format("end-toOrigin - %d, %d", px, py));
   			}
   		}
   		// Consumes every event so the move and up events of the gesture keep arriving.
   		return true;
   	} 
    
    public void unlock() {
    	dragStart = false;
		Log.e("mouse", "end-finish");
		stopTimer();
		// Finishing the parent activity triggers its unlock sound and service restart.
		_parent.finish();
    }
    
    public void timerInit() {
		h = new Handler() {
			@Override public void handleMessage(Message msg) {
				for ( int i=0; i<starCnt; i++ ) {
					// Stars rise 1px per tick. Once above y=-20, a star reappears just below the
					// bottom at a random x with a new random type.
					if ( stars.get(i).y < -20 ) {
						stars.set(i, new Point((int)(Math.random()*scr_wid), scr_hei+20));
						type_stars.set(i, (int)(Math.random()*starTypeCnt));
					} else {
						stars.set(i, new Point(stars.get(i).x, stars.get(i).y-1));
					}
				}
				
				//lines
				for ( int i=0; i<lines.size(); i++ ) {
					int _a = lines_time.get(i);
					lines.set(i, new Rect(lines.get(i).left, lines.get(i).top-1, lines.get(i).right, lines.get(i).bottom-1));
					// A line fades by 10 per tick, floored at 0, and is removed on the tick after
					// it reaches 0. The i-- revisits the index that the removal shifted down.
					if ( _a <= 0 ) {
						lines_time.remove(i);
						lines.remove(i);
						i--;
						continue;
					} else
						lines_time.set(i, _a-10<0?0:_a-10);
				}
				
				
				// On about 1% of ticks, the centres of two random stars are joined if they lie
				// less than a screen width apart.
				if ( Math.random() > 0.99 ) {
					Point p1 = getMidPtOfStar((int)(Math.random()*stars.size()));
					Point p2 = getMidPtOfStar((int)(Math.random()*stars.size()));
					if ( Math.sqrt(Math.pow(p1.x-p2.x, 2)+Math.pow(p1.y-p2.y, 2)) < scr_wid) {
						lines.add(new Rect(p1.x, p1.y, p2.x, p2.y));
						lines_time.add((int)(255+Math.random()*500));
					}
				}
				
				if ( dragStart ) {
					// From a_top=-20, twenty ticks of +5 alpha bring it to 100 and a_top to 0,
					// sliding the preview down into place.
					if ( a_alpha < 100 ) {
						a_alpha += 5;
						a_top += 1;
					}
				} else {
					if ( a_alpha > 0 ) {
						a_alpha -= 5;
					}
				}
				
				if ( !dragStart && obj_x > padding_side ) {
					// Moves a fifth of the remaining distance each tick. Under 5px the division
					// gives 0, so the extra decrement finishes the trip: 24 becomes 23, then 22,
					// 21 and 20.
					obj_x -= (obj_x-padding_side)/5;
					if ( obj_x < padding_side+5 ) obj_x--;
				}
				
				invalidate();
				
				// Reschedules only while _timer is set, so stopTimer ends the loop after the next
				// tick.
				if ( _timer )
					h.sendEmptyMessageDelayed(0, _timer_tick);
			}
		};
    }
    
    public void startTimer() { _timer = true; h.sendEmptyMessage(0); }
    public void startTimer(int t) { _timer = true;_timer_tick = t; h.sendEmptyMessage(0); }
    public void stopTimer() { _timer = false; }

    public void init() {
        b_obj = BitmapFactory.decodeResource(getResources(), R.drawable.obj);
        b_target = BitmapFactory.decodeResource(getResources(), R.drawable.target);
        b_ld = BitmapFactory.decodeResource(getResources(), R.drawable.line_dot);
        bitmap_stars.add(BitmapFactory.decodeResource(getResources(), R.drawable.e1));
        bitmap_stars.add(BitmapFactory.decodeResource(getResources(), R.drawable.e2));
        bitmap_stars.add(BitmapFactory.decodeResource(getResources(), R.drawable.e3));
        bitmap_stars.add(BitmapFactory.decodeResource(getResources(), R.drawable.e4));

        // Runs before drawInit and the timer so that albumart_bitmap and the title exist before
        // the first draw.
        changeSong();
        	
        starCreate();
        
        drawInit();
        	
        // Creates the Handler that startTimer posts to, so it must come first.
        timerInit();
        
        startTimer();
    }

    
    
    public void starCreate() {
    	for ( int i=0; i<starCnt; i++ ) {
    		stars.add(new Point((int)(Math.random()*scr_wid), (int)(Math.random()*scr_hei)));
    		type_stars.add((int)(starTypeCnt*Math.random()));
    	}
    }
    
    public Point getMidPtOfStar(int i) {
    	if ( i > stars.size() ) return null;
    	Point p = new Point();
    	Point _p = stars.get(i);
    	p.x = _p.x;
    	p.y = _p.y;
    	
    	// Adds a fixed offset for each star type, so a type-1 star at (50,70) gives (58,78).
    	switch ( type_stars.get(i) ) {
	    	case 0: p.x += 6; p.y += 6; break;
	    	case 1: p.x += 8; p.y += 8; break;
	    	case 2: p.x += 5; p.y += 5; break;
	    	case 3: p.x += 6; p.y += 6; break;
    	}
    	
    	return p;
    }
    
    public void changeSong() {
    	if ( albumart_path.size() > 0 ) {
			// Picks a random JPEG for each call, including those from the menu key.
			albumart_index = (int)(Math.random()*albumart_path.size());
			albumart_bitmap = BitmapFactory.decodeFile(albumart_path.get(albumart_index));
			io_error = false;
    	} else {
			// With no paths, the USB drawable is shown and the message is appended as a title.
			// albumart_index keeps its value, 0 at first, so the title lookups find the message.
			albumart_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.usb);
			albumart_title.add("USB 테더링 중이거나 IO 에러로 인해서 이미지를 불러들일 수 없습니다");
			io_error = true;
    	}
    }
}
