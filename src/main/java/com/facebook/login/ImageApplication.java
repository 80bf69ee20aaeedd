/*
 * Application subclass holding two static strings and a helper that downloads an image over a URL
 * connection and decodes it into a Bitmap. The helper wraps the response stream in SkipInputStream
 * before decoding and swallows every failure.
 */
package com.facebook.login;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class ImageApplication extends Application
{
    public static String userId = null;
    public static String appPictureUrl;

    /**
     * Returns null when the URL is malformed, the connection fails or the data cannot be decoded;
     * the exception is printed, not thrown.
     */
    public static Bitmap loadBitmap(String loadURL)
    {
        Bitmap userPic = null;
        InputStream is = null;
        try
        {
        	BufferedInputStream bis;
            URL url = new URL(loadURL);
            URLConnection conn = url.openConnection();
            conn.connect();
            is = conn.getInputStream();
            bis = new BufferedInputStream(is);
            userPic = BitmapFactory.decodeStream(new SkipInputStream(is));
            bis.close();
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
        finally
        {
            // Closing in finally releases the response stream even after a failure; a close error
            // is ignored so the result is still returned.
            try
            {
                if (is != null)
                    is.close();
            }
            catch (IOException exc)
            {
            }
        }
        return userPic;
    }
}
