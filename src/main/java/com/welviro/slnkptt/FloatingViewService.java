/*
 * Shows a small draggable overlay window with two animated icons that reflect the push-to-talk
 * state. onCreate inflates the layout, adds it as an unfocusable overlay near the top-left of the
 * screen, and attaches a touch listener that moves the window. Each start command looks up the two
 * icons and, from the intent's "state" extra, shows and animates one while hiding and stopping the
 * other. onDestroy stops both animations and removes the window. The icon fields are assigned only
 * in onStartCommand, and onDestroy reads them.
 */
package com.welviro.slnkptt;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cisco.ptt.R;

import logging.Logger;

/**
 * FloatingViewService : FloatingViewService class to launch view on Screen during talkspurt.
 */
public class FloatingViewService extends Service
{

	/**
	 * The Window manager.
	 */
	private WindowManager windowManager;
	/**
	 * The Floating view.
	 */
	private View floatingView;
	/**
	 * The Active icon.
	 */
	private ImageView activeIcon;
	/**
	 * The Idle icon.
	 */
	private ImageView idleIcon;

	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Inflated with a null parent because the view becomes the root of its own overlay window,
		// not part of an activity layout.
		floatingView = LayoutInflater.from( this ).inflate( R.layout.layout_floating_widget, null );

		// TYPE_APPLICATION_OVERLAY draws above other apps; FLAG_NOT_FOCUSABLE sends key input to
		// the window below; TRANSLUCENT allows transparent pixels.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			PixelFormat.TRANSLUCENT
		);

		// With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner, so the
		// window starts 400 pixels down at the left edge.
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.x = 0;
		layoutParams.y = 400;

		windowManager = (WindowManager)getSystemService( WINDOW_SERVICE );
		windowManager.addView( floatingView, layoutParams );

		View collapsedView = floatingView.findViewById( R.id.relativeLayoutParent );
		// The listener and onCreate share this same layoutParams object, so each drag changes it
		// in place before updateViewLayout applies it.
		collapsedView.setOnTouchListener( new View.OnTouchListener()
		{
			/**
			 * The Initial x.
			 */
			int initialX;
			/**
			 * The Initial y.
			 */
			int initialY;
			/**
			 * The Initial touch x.
			 */
			float initialTouchX;
			/**
			 * The Initial touch y.
			 */
			float initialTouchY;

			@Override
			public boolean onTouch( View v, MotionEvent event )
			{
				switch ( event.getAction() )
				{
					case MotionEvent.ACTION_DOWN:
						// At press, remember both the window's position and the finger's raw
						// screen position; each later move is measured from these.
						initialX = layoutParams.x;
						initialY = layoutParams.y;
						initialTouchX = event.getRawX();
						initialTouchY = event.getRawY();
						return true;
					case MotionEvent.ACTION_MOVE:
						// Raw screen coordinates are used because the view moves under the finger;
						// for example, with initialY 400 and a finger moving from 900 to 950, y
						// becomes 450.
						layoutParams.x = initialX + (int)( event.getRawX() - initialTouchX );
						layoutParams.y = initialY + (int)( event.getRawY() - initialTouchY );
						windowManager.updateViewLayout( floatingView, layoutParams );
						return true;
				}
				// Other actions, such as ACTION_UP, are not consumed.
				return false;
			}
		} );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		AnimationDrawable activeAnimation = (AnimationDrawable) activeIcon.getDrawable();
		activeAnimation.stop();

		AnimationDrawable idleAnimation = (AnimationDrawable) idleIcon.getDrawable();
		idleAnimation.stop();

		if ( floatingView != null )
		{
			windowManager.removeView( floatingView );
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		activeIcon = floatingView.findViewById( R.id.collapsed_iv );

		idleIcon = floatingView.findViewById( R.id.collapsed_iv1 );

		if ( intent != null )
		{
			String state = intent.getExtras().getString( "state" );

			Logger.log( "PTT", "onStartCommand", "state>>", state );
			// A state other than the two handled values leaves both icons and their animations as
			// they were.
			switch ( state )
			{
				// Talking: the active icon is shown and animated, and the idle icon is hidden with
				// its animation stopped.
				case "PTT_START":
					activeIcon.setVisibility( View.VISIBLE );
					AnimationDrawable talkingAnimation = (AnimationDrawable) activeIcon.getDrawable();
					talkingAnimation.start();

					idleIcon.setVisibility( View.GONE );
					AnimationDrawable idleAnimation = (AnimationDrawable) idleIcon.getDrawable();
					idleAnimation.stop();
					break;
				// Idle: the reverse of PTT_START, so only one icon animates at a time.
				case "PTT_INIT":

					activeIcon.setVisibility( View.GONE );
					AnimationDrawable talkingAnimation1 = (AnimationDrawable) activeIcon.getDrawable();
					talkingAnimation1.stop();

					idleIcon.setVisibility( View.VISIBLE );
					AnimationDrawable idleAnimation1 = (AnimationDrawable) idleIcon.getDrawable();
					idleAnimation1.start();
					break;
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}

}
