/*
 * Talks to a bound service through Messengers: once connected it sends the session's access token
 * with a reply Messenger, and ServiceHandler processes the answer. Disconnects and send failures
 * are reported to the listener when one is set, and each of them unbinds the connection, as a
 * processed reply does.
 */
package com.facebook.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

final class MessengerConnection implements ServiceConnection {
   /**
    * Package-visible so that ServiceHandler can update the session, call the listener and unbind
    * through the same context.
    */
   final Context context;
   private Messenger replyMessenger;
   private Messenger serviceMessenger;
   final SessionListener listener;
   final FacebookSession session;

   /**
    * Tells the listener and unbinds itself when the service connection drops.
    */
   public final void onServiceDisconnected(ComponentName name) {
      if(this.listener != null) {
         this.listener.onError(new Error("Service disconnected"));
      }
      this.context.unbindService(this);
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.serviceMessenger = new Messenger(binder);
      Bundle data = new Bundle();
      data.putString("access_token", this.session.accessToken);
      Message message = Message.obtain();
      message.setData(data);
      // replyTo sends the service's answer to ServiceHandler through replyMessenger.
      message.replyTo = this.replyMessenger;

      try {
         this.serviceMessenger.send(message);
      } catch (RemoteException exception) {
         if(this.listener != null) {
            this.listener.onError(new Error("Service connection error"));
         }
         this.context.unbindService(this);
      }
   }

   public MessengerConnection(FacebookSession session, Context context, SessionListener listener) {
      this.session = session;
      // The no-argument Handler binds to the looper of the constructing thread, so that thread
      // must have a Looper, and handleMessage runs on it.
      this.replyMessenger = new Messenger(new ServiceHandler(this));
      this.serviceMessenger = null;
      this.context = context;
      this.listener = listener;
   }
}
