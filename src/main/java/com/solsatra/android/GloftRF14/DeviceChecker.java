/*
 * Decides whether the running device appears in the supported lists held by Start and, if not,
 * shows an error dialog. The comma-separated model and manufacturer lists are paired by position
 * and compared with Build.MODEL and Build.MANUFACTURER. The dialog cannot be cancelled by touch,
 * and each of its exit routes (back key, cancel, OK button) calls Start.instance.exitApp. Because
 * show does not wait for the user, false is returned at once and the app closes later.
 */
package com.solsatra.android.GloftRF14;

import android.app.AlertDialog;
import android.os.Build;

public final class DeviceChecker
{
    private static String supportedModels;
    private static String supportedManufacturers;
    
    public DeviceChecker()
    {
        
    }
    
    static
    {
        supportedModels = "";
        supportedManufacturers = "";
    }
    
    public static boolean isDeviceSupported()
    {
        //Let's resolve supported devices
        supportedModels = Start.supportedModelNames;
        supportedManufacturers = Start.supportedManufacturerNames;
        String[] supportedModelsArray = supportedModels.split(",");
        String[] supportedManfacturersArray = supportedManufacturers.split(",");
        
        String sysModelName = Build.MODEL;
        String sysManufacturer = Build.MANUFACTURER;
        SmsWrapperSettings.ignore("------------- Build.MANUFACTURER: " + sysManufacturer + " -----------------");
        SmsWrapperSettings.ignore("------------- Build.MODEL: " + sysModelName + " -----------------");
        SmsWrapperSettings.ignore("------------- supportedManufactures: " + supportedManufacturers + " -----------------");
        SmsWrapperSettings.ignore("------------- supportedModels: " + supportedModels + " -----------------");
        
        //Defaults
        boolean supported = false;
        
        int n = supportedModelsArray.length;
        
        // Only pairs present in both lists count: models "A,B" with manufacturers "X" check just
        // the pair (A, X).
        if(supportedManfacturersArray.length < n) n = supportedManfacturersArray.length;
        
        for (int i = 0; i < n; ++i)
        {
            // Entries are trimmed but matched case-sensitively, and both halves of a pair must
            // match.
            if(supportedModelsArray[i].trim().equals(sysModelName) && supportedManfacturersArray[i].trim().equals(sysManufacturer)) {
                supported = true;
                break;
            }
        }
        
        // The message shows the raw, untrimmed model list in place of (DEVICE_NAMES).
        if(!supported) {
            //Format the error message
            String message = Start.instance.getResources().getString(R.string.HEP_DEVICE_INVALID).replace("(DEVICE_NAMES)", supportedModels); 
            
            new AlertDialog.Builder(Start.instance).setMessage(message)
            .setOnKeyListener(new ExitOnDialogKeyListener())
            .setCancelable(false)
            .setOnCancelListener(new ExitOnDialogCancelListener())
            .setNeutralButton(Start.instance.getResources().getString(R.string.COMMAND_OK), new ExitOnDialogClickListener()).create().show();
        }
        
        return supported;
    }
}
