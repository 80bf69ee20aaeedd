/*
 * One-shot 20-second timer whose task, on the Timer's own thread, cancels SmsRequestSender's
 * request task and marks it timed out and inactive. stop cancels the timer made by the latest
 * startTimeout, so it needs a prior start.
 */
package com.solsatra.android.GloftRF14;

import java.util.Timer;
import java.util.TimerTask;

public final class TimeoutTask extends TimerTask
{ 
  private static Timer timer;

  // The delay argument is not used; the timeout is always 20 seconds
  public static void startTimeout(long delay){
    timer = new Timer();
    timer.schedule(new TimeoutTask(), 20000L);
  }
  
  public static void stop(){
    timer.cancel();
  }
  
  @Override
  public final void run()
  {    
      RequestTask profileRequest = SmsRequestSender.getRequestTask();
      profileRequest.cancel();
      profileRequest.timedOut = true;
      profileRequest.active = false;
  }
  
  public TimeoutTask() {
  }
}
