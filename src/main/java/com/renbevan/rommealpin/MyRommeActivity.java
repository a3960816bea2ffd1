/*
 * Hosts a swipeable ViewFlow of pages that opens on page STARTVIEW and gets its pages and
 * indicator titles from one adapter, and hands that adapter and the flow to the parent activity,
 * which must be a RommeActivity. Each page switch reports a screen name through trackViewflowPage,
 * and so does each resume after a pause. A layout of touch arrows fades in, stays, and fades out
 * on a timer, or fades out early once the user swipes sideways. Back on the start page asks before
 * quitting, and on any other page it returns to the start page. A created account reported by a
 * child activity makes the adapter log in.
 */
package com.renbevan.rommealpin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.renbevan.utils.Logger;

import org.taptwo.android.widget.TitleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class MyRommeActivity extends Activity {
 private MyRommeAdapter adapter;
 private Animation fadeIn;
 private Animation fadeOut;
 private Animation manualFadeOut;
 /**
  * Coordinates of the last down and up events, in pixels as MotionEvent reports them; only the x
  * difference decides whether a touch is a swipe.
  */
 private float downX;
 private float upX;
 private float downY;
 private float upY;
 private RelativeLayout touchArrows;
 /**
  * Page index last reported by the switch listener; it stays 0 until the first switch is reported.
  */
 private int currentview;
 /**
  * Minimum horizontal travel, in pixels, between down and up for a touch to count as a swipe.
  */
 static final int MIN_DISTANCE = 100;
 private ViewFlow viewFlow;
 private boolean isLoggedIn=false;
 private AnimationSet animation;
 /**
  * isAnimating is true while the manual fade runs, and hasAnimated turns true when either fade
  * ends; after that a swipe no longer swaps fades.
  */
 private boolean isAnimating=false;
 private boolean hasAnimated=false;
 /**
  * True from onCreate until the first onPause, so the resume that follows creation skips page
  * tracking.
  */
 private boolean onCreateResume =false;
 /**
  * Index of the start page; the same position is tracked as Welcome or Startup depending on login.
  */
 public static final int STARTVIEW=2;
 
 /** Called when the activity is first created. */
 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.mitt_romme);
  onCreateResume=true;
      viewFlow = (ViewFlow) findViewById(R.id.viewflow);
      viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
  	  public void onSwitched(View view, int position) {
   // Stored so that onKeyDown and getCurrentView know the visible page.
   currentview=position;
   trackViewflowPage(currentview);
  	  }
      });
      touchArrows=(RelativeLayout)findViewById(R.id.toucharrows);
      adapter = new MyRommeAdapter(this,this);
      ((RommeActivity)getParent()).setMittRommeAdapter(adapter);
      ((RommeActivity)getParent()).setViewFlow(viewFlow);
      TitleFlowIndicator indicator = (TitleFlowIndicator) findViewById(R.id.viewflowindic);
      viewFlow.setFlowIndicator(indicator);
      viewFlow.setAdapter(adapter,STARTVIEW);
      indicator.setTitleProvider(adapter);
      
      // The timed set fades in over 500 ms, and its fade out waits 14000 ms and then lasts 1000
      // ms, so the arrows are gone about 15 s after they appear.
      fadeIn = new AlphaAnimation(0.0f, 1.0f);
      fadeIn.setInterpolator(new DecelerateInterpolator());
      fadeIn.setDuration(500);
      fadeOut = new AlphaAnimation(1.0f, 0.0f);
      fadeOut.setInterpolator(new AccelerateInterpolator());
      fadeOut.setStartOffset(14000);
      fadeOut.setDuration(1000);
      manualFadeOut = new AlphaAnimation(1.0f, 0.0f);
      manualFadeOut.setInterpolator(new AccelerateInterpolator());
      manualFadeOut.setDuration(1000);
      // false lets each fade keep its own interpolator instead of sharing the set's.
      animation = new AnimationSet(false);
      animation.addAnimation(fadeIn);
      animation.addAnimation(fadeOut);
      // Both fades keep the arrows hidden once they end.
      animation.setFillAfter(true);
      manualFadeOut.setFillAfter(true);
      animation.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation arg0) {
					hasAnimated=true;
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {					
				}
				@Override
				public void onAnimationStart(Animation arg0) {				
				}      	
      });
      manualFadeOut.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation arg0) {
					// Clearing isAnimating and setting hasAnimated stops any later swipe from
					// starting another fade.
					isAnimating =false; 
					hasAnimated=true;
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {					
				}
				@Override
				public void onAnimationStart(Animation arg0) {				
				}      	
      });
      touchArrows.setAnimation(animation);
      viewFlow.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
				 Logger.log("viewFlow onTouch");
					// ACTION_DOWN has no break, so it runs on into the up block with equal down
					// and up points, and a delta of zero never passes MIN_DISTANCE.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						downX = event.getX();
						downY = event.getY();						
 	  }
					case MotionEvent.ACTION_UP: {
						upX = event.getX();
						upY = event.getY();
						float deltaX = downX - upX;
						float deltaY = downY - upY;						
						// swipe horizontal?
						if (Math.abs(deltaX) > MIN_DISTANCE) {   							
   							// Only a timed set that is still running is cut short; once a fade has
   							// ended or the manual one is running, swipes change nothing.
   							if(!hasAnimated && !isAnimating&& animation.hasStarted() && !animation.hasEnded()){
   								animation.cancel();
   	   							touchArrows.setAnimation(manualFadeOut);
   	   							isAnimating=true; 
   							}
							// Returning false in every case leaves the touch to the ViewFlow, so
							// swiping still turns pages.
							return false;
						}						
					}
				}
				return false;
			}
   });
 }
 
 @Override
 public void onPause() {
  super.onPause();
  onCreateResume =false;//the next resume comes back from a pause, so onResume tracks it
 }

 //global resume
 @Override
 public void onResume()
 {
  super.onResume();
  // Only resumes that follow a pause report the visible page.
  if(viewFlow!=null && !onCreateResume)
  {
   trackViewflowPage(viewFlow.getSelectedItemPosition());
  }
  if(adapter!=null)
  {
   adapter.updateAll();
  }
 }
 
 private void trackViewflowPage(int viewPosition)
 {
  // Positions outside 0 to 5 are not tracked; for example, position 2 with isLoggedIn false
  // reports Startup.
  switch(viewPosition)
  {
  case(0): RommeActivity.trackScreen("MyBuddies");break;
  case(1): RommeActivity.trackScreen("MySkiDay");break;
  case(2): 
   {
    if(isLoggedIn)
    {
     RommeActivity.trackScreen("Welcome");
    }
    else
    {
     RommeActivity.trackScreen("Startup");
    }
    break;
   }
  case(3): RommeActivity.trackScreen("Webcams");break;
  case(4): RommeActivity.trackScreen("SkiMap");break;
  case(5): RommeActivity.trackScreen("OpeningHours");break;
  default:break;
  }
 }
 
 @Override
 public boolean onTouchEvent(MotionEvent ev) {
  return super.onTouchEvent(ev);
 }
 public void setLoggedIn(boolean boolstatus)
 {
  ((RommeActivity)getParent()).setLoggedIn(boolstatus);
  isLoggedIn = boolstatus;
 }
 public boolean isLoggedIn()
 {
  return isLoggedIn;
 }
 public int getCurrentView()
 {
  return currentview;
 }
 public ViewFlow getFlow()
 {
  return viewFlow;
 }
 
 @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean result = true;
      // Only the first back event is handled here; held-key repeats and all other keys get the
      // default handling.
      if ((keyCode == KeyEvent.KEYCODE_BACK)
          && (event.getRepeatCount() == 0)) {
  // On the start page back asks before finishing; on any other page it jumps to the start page.
  if(currentview == STARTVIEW){
   new AlertDialog.Builder(this)
   .setIcon(android.R.drawable.ic_dialog_alert)
   .setTitle(R.string.quit)
   .setMessage(R.string.really_quit)
   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int which) {
     // exit
           finish();
       }
   })
   .setNegativeButton(R.string.cancel, null)
   .show();
  }else{
   viewFlow.setSelection(STARTVIEW);//framtill startvy
  }
  // The back press is consumed whichever branch ran.
  result = true;
      } else {
  result = super.onKeyDown(keyCode, event);
      }
      return result;
  }
 
 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data)
 {
       super.onActivityResult(requestCode, resultCode, data);
       // An account was created, and the adapter then logs in.
       if (resultCode == RommeActivity.ACCOUNT_CREATED) {
           //inloggad!
        Logger.toast(this,this.getString(R.string.account_created),Logger.CODE_NORMAL);
           // Only ACCOUNT_CREATED triggers a login, and the request code is ignored.
           adapter.doLogin();
       }
 }
 
}
