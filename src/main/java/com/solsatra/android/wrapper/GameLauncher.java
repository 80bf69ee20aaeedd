/*
 * Picks which of the app's own activities to start for the current screen, sets up shared
 * rendering state in AppState and Screen, then starts that activity. The constructor fills static
 * settings; launchGame reads the display size, turns it to match GameConfig.orientation, raises
 * DeviceTweaks.needsTweak for listed sizes, models or SDK levels, and collects activities whose
 * class names carry a WxH size. findActivityIndex chooses one entry in up to three passes: an
 * entry that fits with no offset, a fixed auto-align table, then scale levels ranked by least
 * uncovered area. launchGame copies the chosen sizes into AppState and Screen, may switch to a
 * virtual canvas no larger than 854x480, and starts the activity with orientation and demo extras.
 * All state is static, so the constructor must run before launchGame.
 */
package com.solsatra.android.wrapper;

import lib.runtime.graphics.DeviceTweaks;
import lib.runtime.graphics.Screen;
import app.display.AppState;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;

public final class GameLauncher
{
    static float scaleStep = 0.01f;
    /**
     * Defaults 0, 25 and 50, replaced by the constructor. findActivityIndex tries the indexes of
     * this array in order, so its length sets how many getScaleIndex values are tried; an empty
     * array makes that last pass return -1.
     */
    public static float[] scaleLevels = { 0.0f, 25.0f, 50.0f };
    
    /**
     * Reference size 800x480. The auto-align pass looks for an entry whose data size is exactly
     * this, in either orientation, and many table rows use it as their canvas size.
     */
    private static int refLongSide = 800;
    private static int refShortSide = 480;
    
    /**
     * Each row maps an exact landscape screen size (columns 0 and 1) to the canvas size (columns 2
     * and 3) given to the auto-align entry. For example, a 1280x720 screen gets an 854x480 canvas.
     * A screen size with no row fails single-axis alignment.
     */
    private static float singleAxisLandscapeTable[][] = {
        {refLongSide, refShortSide, refLongSide, refShortSide, 1f,0f,0f},
        {854, refShortSide, 854, refShortSide,1f,0f,0f},
        {640, refShortSide, refLongSide, refShortSide,0.8f,0f,0f},
        {897, 540, refLongSide, refShortSide,1.12f,0f,0f},
        {896, 540, refLongSide, refShortSide,1.12f,0f,0f},
        {960, 540, 854, refShortSide,1.13f,0f,0f},
        {960, 640, refLongSide, refShortSide,1.2f,0f,0f},
        {1024, 552, 854, refShortSide,1.15f,0f,0f},
        {1024, 580, 847, refShortSide,1.21f,0f,0f},
        {1024, 600, 819, refShortSide,1.25f,0f,0f},
        {1024, 672, refLongSide, refShortSide,1.28f,0f,0f},
        {1024, 720, refLongSide, refShortSide,1.28f,0f,0f},
        {1024, 768, refLongSide, refShortSide,1.28f,0f,0f},
        {1196, 720, refLongSide, refShortSide,1.5f,0f,0f},
        {1196, 768, refLongSide, refShortSide,1.5f,0f,0f},
        {1196, refLongSide, refLongSide, refShortSide,1.5f,0f,0f},
        {1280, 720, 854, refShortSide,1.5f,0f,0f},
        {1280, 736, 835, refShortSide, 1.54f,0f,0f},
        {1280, 752, 817, refShortSide, 1.57f,0f,0f},
        {1280, 768, refLongSide, refShortSide, 1.6f,0f,0f},
        {1280, refLongSide, refLongSide, refShortSide,1.6f,0f,0f},
        {1440, 816, 847, refShortSide,1.7f,0f,0f},
        {1794, 1080, refLongSide, refShortSide,2.24f,0f,0f},
        {1800, 1080, refLongSide, refShortSide,2.25f,0f,0f},
        {1920, 1080, 854, refShortSide, 2.25f,0f,0f},
        {1920, 1104, 835, refShortSide, 2.3f,0f,0f},
        {1920, 1128, 817, refShortSide, 2.35f,0f,0f},
        {1920, 1152, refLongSide, refShortSide,2.4f,0f,0f},
        {1920, 1200, refLongSide, refShortSide,2.4f,0f,0f},
        {1920, 1196, refLongSide, refShortSide,2.4f,0f,0f},
        {2560, 1504, 817, refShortSide, 3.14f,0f,0f},
        {2560, 1600, refLongSide, refShortSide,3.2f,0f,0f}
    };
    /**
     * Same row layout, used when dual-axis alignment is on. The rows before the blank line keep
     * the canvas height at 480. The rows after it give canvases about 885 wide with heights from
     * 553 to 600; for example, 1280x800 maps to 888x555.
     */
    private static float dualAxisLandscapeTable[][] = {
        {refLongSide, refShortSide, refLongSide, refShortSide, 1f,0f,0f},
        {854, refShortSide, 854, refShortSide,1f,0f,0f},
        {896, 540, refLongSide, refShortSide,1.12f,0f,0f},
        {897, 540, refLongSide, refShortSide,1.12f,0f,0f},
        {960, 540, 854, refShortSide,1.13f,0f,0f},
        {1024, 552, 888, refShortSide,1.15f,0f,0f},
        {1024, 580, 847, refShortSide,1.21f,0f,0f},
        {1024, 600, 820, refShortSide,1.25f,0f,0f},
        {1196, 720, refLongSide, refShortSide,1.5f,0f,0f},
        {1280, 720, 854, refShortSide,1.5f,0f,0f},
        {1280, 736, 837, refShortSide, 1.53f,0f,0f},
        {1280, 752, 817, refShortSide, 1.57f,0f,0f},
        {1280, 768, refLongSide, refShortSide, 1.6f,0f,0f},
        {1440, 816, 847, refShortSide,1.7f,0f,0f},
        {1794, 1080, refLongSide, refShortSide,2.25f,0f,0f},
        {1800, 1080, refLongSide, refShortSide,2.25f,0f,0f},
        {1920, 1080, 854, refShortSide, 2.25f,0f,0f},
        {1920, 1104, 835, refShortSide, 2.3f,0f,0f},
        {1920, 1128, 817, refShortSide, 2.35f,0f,0f},
        {1920, 1152, refLongSide, refShortSide,2.4f,0f,0f},
        {2560, 1504, 818, refShortSide, 3.13f,0f,0f},
        
        {640, 480, 800, 600,0.8f,0f,0f},
        {960, 640, 882, 588,1.09f,0f,0f},
        {1024, 672, 883, 580,1.16f,0f,0f},
        {1024, 720, 853, 600,1.2f,0f,0f},
        {1024, 768, refLongSide, 600,1.28f,0f,0f},
        {1196, 768, 886, 570,1.35f,0f,0f},
        {1196, 800, 886, 594,1.35f,0f,0f},
        {1280, 800, 888, 555,1.44f,0f,0f},
        {1920, 1196, 885, 553, 2.17f,0f,0f},
        {1920, 1200, 885, 553, 2.17f,0f,0f},
        {2560, 1600, 886, 554, 2.89f,0f,0f},
        
    };
    
    /**
     * Portrait form of the single-axis table, with width before height. For example, a 720x1280
     * screen maps to a 480x854 canvas.
     */
    private static float singleAxisPortraitTable[][] = {
        {refShortSide, refLongSide, refShortSide, refLongSide, 1f,0f,0f},
        {refShortSide, 854, refShortSide, 854, 1f,0f,0f},
        {480, 640, 480, refLongSide,0.8f,0f,0f},
        {540, 888, 480, refLongSide, 1.11f,0f,0f},
        {540, 896, 480, refLongSide, 1.12f,0f,0f},
        {540, 960, 480, 854,1.13f,0f,0f},
        {640, 960, 480, refLongSide,1.2f,0f,0f},
        {600, 976, 480, refLongSide, 1.22f,0f,0f},
        {768, 976, 480, refLongSide, 1.22f,0f,0f},
        {600, 1004, 480, 804,1.25f,0f,0f},
        {600, 1024, 480, 820,1.25f,0f,0f},
        {672, 1024, 480, refLongSide, 1.28f,0f,0f},
        {768, 1024, 480, refLongSide,1.28f,0f,0f},
        {720, 1184, 480, refLongSide, 1.48f,0f,0f},
        {768, 1184, 480, refLongSide,1.48f,0f,0f},
        {800, 1205, 480, refLongSide, 1.51f,0f,0f},
        {800, 1216, 480, refLongSide, 1.52f,0f,0f},
        {800, 1232, 480, refLongSide, 1.54f,0f,0f},
        {720, 1280, 480,854,1.5f,0f,0f},
        {768, 1280, 480, refLongSide, 1.6f,0f,0f},
        {800, 1280, 480, refLongSide, 1.6f,0f,0f},
        {900, 1356, 480, refLongSide, 1.7f,0f,0f},
        {1080, 1776, 480, refLongSide, 2.22f,0f,0f},
        {1080, 1800, 480, refLongSide, 2.25f,0f,0f},
        {1200, 1824, 480, refLongSide, 2.28f,0f,0f},
        {1200, 1848, 480, refLongSide, 2.31f,0f,0f},
        {1080, 1920, 480, 854, 2.25f,0f,0f},
        {1152, 1920, 480, refLongSide, 2.4f,0f,0f},
        {1280, 1836, 480, refLongSide, 2.3f,0f,0f},
        {1200, 1920, 480, refLongSide, 2.4f,0f,0f},
        {1600, 2464, 480, refLongSide, 3.08f,0f,0f},
        {1600, 2560, 480, refLongSide, 3.2f,0f,0f}
    };
    /**
     * Portrait form of the dual-axis table. The second group keeps the canvas height near 888 and
     * lets the width vary; for example, 800x1280 maps to 555x888.
     */
    private static float dualAxisPortraitTable[][] = {
        {refShortSide, refLongSide, refShortSide, refLongSide, 1f,0f,0f},
        {refShortSide, 854, refShortSide, 854, 1f,0f,0f},
        {540, 896, 480, refLongSide, 1.13f,0f,0f},
        {540, 960, 480, 853,1.13f,0f,0f},
        {600, 1004, 480, 803,1.25f,0f,0f},
        {600, 1024, 480, 819,1.25f,0f,0f},
        {720, 1280, 480,853,1.5f,0f,0f},
        {768, 1280, 480, refLongSide, 1.6f,0f,0f},
        {1080, 1800, 480, refLongSide, 2.25f,0f,0f},
        {1080, 1920, 480, 853, 2.25f,0f,0f},
        {1152, 1920, 480, refLongSide, 2.4f,0f,0f},
        
        {480, 640, 600, refLongSide, 0.8f,0f,0f},
        {540, 888, 540, 888, 1f,0f,0f},
        {640, 960, 592, 888, 1.08f,0f,0f},
        {600, 976, 546, 888, 1.1f,0f,0f},
        {768, 976, 630, refLongSide, 1.22f,0f,0f},
        {672, 1024, 583, 888, 1.15f,0f,0f},
        {768, 1024, 600, refLongSide, 1.28f,0f,0f},
        {720, 1184, 540, 888, 1.33f,0f,0f},
        {768, 1184, 574, 884, 1.34f,0f,0f},
        {800, 1216, 584, 888, 1.37f,0f,0f},
        {800, 1205, 589, 888, 1.36f,0f,0f},
        {800, 1232, 576, 888, 1.39f,0f,0f},
        {800, 1280, 555, 888, 1.44f,0f,0f},
        {900, 1356, 589, 887, 1.53f,0f,0f},
        {1080, 1776, 540, 888, 2.00f,0f,0f},
        {1200, 1824, 586, 888, 2.05f,0f,0f},
        {1200, 1848, 577, 888, 2.08f,0f,0f},
        {1200, 1920, 553, 885, 2.17f,0f,0f},
        {1280, 1836, 598, 858, 2.14f,0f,0f},
        {1600, 2464, 576, 887, 2.78f,0f,0f},
        {1600, 2560, 554, 886, 2.89f,0f,0f}
        
    };
    
    /**
     * If this is false when the constructor runs, scaleLevels becomes {0}. It also gates
     * Screen.setScale, the viewport setup and the first pass of findActivityIndex.
     */
    public static boolean scalingEnabled = true;

    /**
     * Static and set by the constructor. While it is null, launchGame still selects an entry but
     * skips everything from AppState onward, and both getScreenInches and getNavigationBarHeight
     * return 0.
     */
    private static Activity activity;

    private static String packageName;

    /**
     * Display size after the orientation swap in launchGame. findActivityIndex and
     * findVirtualScreen read these statics as well as their own parameters.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    private static String resourcePath = "";
    private static String dataSize = "";

    /**
     * Index into activityList of the last selection, or -1 when nothing matched.
     */
    private static int selectedIndex = 0;

    /**
     * Raw list of GameActivityEntry, filled once by loadActivities and reused by every later
     * launch.
     */
    private static ArrayList activityList = new ArrayList();
    
    //DEVICE MODELS THAT TURN ON THE TWEAK FLAG
    private static String[] deviceModels = {""};
    
    //SCREEN SIZES (WxH) THAT TURN ON THE TWEAK FLAG
    private static String[] screenSizes = {""};

    /**
     * Every assignment here goes to a static field, so each new instance replaces the settings
     * used by all later launchGame calls. The scale levels arrive as text and must be whole
     * numbers: "25" parses, but "25.5" throws NumberFormatException out of the constructor.
     */
    public GameLauncher(Activity activity,float scaleStep,String[] scaleLevels,
                        String[] deviceModels,String[] screenSizes,String packageName)
    {
        this.activity = activity;
        this.scaleStep = scaleStep;
        
        // Reads the flag as it stands before this call, so it must be set beforehand to take
        // effect.
        if(GameLauncher.scalingEnabled)
        {
            GameLauncher.scaleLevels = new float[scaleLevels.length];
            for (int i = 0; i < scaleLevels.length; ++i)
            {
                GameLauncher.scaleLevels[i] = Integer.parseInt(scaleLevels[i]);
            }
        }
        else
        {
            // A single level 0 still lets the last pass of findActivityIndex pick entries whose
            // getScaleIndex is 0.
            GameLauncher.scaleLevels = new float[]{0.0f};
            scalingEnabled = false;
        }            
                    
        this.deviceModels = deviceModels;
        this.screenSizes = screenSizes;
        this.packageName = packageName;

    }

    /**
     * Builds activityList from the activities the platform resolves for an intent that names only
     * packageName. Only components whose class names contain a positive WxH pair are kept. Any
     * failure, such as an unknown package name, is caught, and the list keeps whatever was added
     * before it.
     */
    private static void loadActivities(PackageManager pm)
    {
        try
        {
            // The list is built only once. Later calls keep it even if the constructor has since
            // changed packageName.
            if (activityList.size() > 0) return;

            ApplicationInfo application = pm.getApplicationInfo(packageName, 0);

            Intent intent = new Intent();
            
            intent.setPackage(application.packageName);

            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

            for (int i = 0; i < activities.size(); i++)
            {
                // The class name is cut from the text form of each ResolveInfo: from the first
                // occurrence of packageName up to the next space, or to the end, with every "/"
                // removed.
                String s = activities.get(i).toString();
                String componentClassName = null;
                int index = s.indexOf(packageName);
                // Requires index > 0, so text that begins with the package name is skipped too.
                if (index > 0)
                {
                    index = s.indexOf(" ", index);
                    if (index <= 0) index = s.length();
                    componentClassName = s.substring(s.indexOf(packageName), index).replace("/", "");
                }
                if (componentClassName ==null || componentClassName.equalsIgnoreCase("")) continue;

                int w = parseDimension(componentClassName, true);
                int h = parseDimension(componentClassName, false);

                // Activities with no parsable width or height are skipped, so each entry in the
                // list has both sizes.
                if (w == -1 || h == -1) continue;

                activityList.add(new GameActivityEntry(componentClassName, w, h));
            }

            // Only logs the collected entries.
            for (int i = 0; i < activityList.size(); i++)
                 log("ActivitiesGame " + ((GameActivityEntry) activityList.get(i)).activityName
                 		 							    + " w= " + ((GameActivityEntry)activityList.get(i)).dataWidth
                                                       + " h= " + ((GameActivityEntry)activityList.get(i)).dataHeight);
        }
        catch(Exception e)
        {
            log("getAllActivitiesError " + e.toString());
        }
    }

    /**
     * Must run after the constructor. Each call recomputes the screen size and the selection but
     * never clears DeviceTweaks.needsTweak, so a flag raised once stays raised.
     */
    public static void launchGame(PackageManager pm,Display display)
    {
       
        // Raw display size, whose orientation may differ from the configured one; the swaps below
        // fix that.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        
        log(" getNavigationBarHeight === " +getNavigationBarHeight());
        
        if(GameConfig.orientation.compareTo("landscape")==0&&screenWidth<screenHeight)
        {
            int tmp = screenWidth;

            screenWidth = screenHeight;

            screenHeight = tmp;
            
            // On displays of 6 inches or more, the navigation bar height moves from the short side
            // to the long side. For example, with a 126-pixel bar, a swapped 2214x1080 becomes
            // 2340x954.
            if(getScreenInches() >= 6)
            {
                screenWidth = screenWidth + getNavigationBarHeight();
                screenHeight = screenHeight - getNavigationBarHeight();
            }
        }
        else
        if(GameConfig.orientation.compareTo("portrait")==0&&screenWidth>screenHeight)
        {
            // The portrait swap never adjusts for the navigation bar.
            int tmp = screenWidth;

            screenWidth = screenHeight;

            screenHeight = tmp;
        }
                
        log(" Width = "+screenWidth+" Height = "+screenHeight);

        //screen size tweak
        if (matchesAny(screenWidth+"x"+screenHeight, screenSizes))
        {
            // The size list is matched in both orders, so an entry "1280x720" also catches a
            // 720x1280 screen.
            DeviceTweaks.needsTweak = true;            
        }
        
        if (matchesAny(screenHeight+"x"+screenWidth, screenSizes))
        {
            DeviceTweaks.needsTweak = true;            
        }

        //device model tweak
        if (matchesAny(Build.MODEL, deviceModels))
        {
            // Exact, case-sensitive match against Build.MODEL.
            DeviceTweaks.needsTweak = true;            
        }

        //firmware optimize toggle
        String optimizedSdkLevels = "${env.FIRMWARE_OPTIMIZE}";

        // Comma-separated list. The SDK level, written as decimal text such as "23", must equal
        // one entry exactly, spaces included.
        String[] firmwareVersions = optimizedSdkLevels.split(",");

        if (matchesAny(Build.VERSION.SDK_INT+"", firmwareVersions))
        {
            DeviceTweaks.needsTweak = true;            
        }

        loadActivities(pm);

        int w, h, index;
        w = screenWidth;
        h = screenHeight;

        // The first search uses the scaled-axis mode, and the second runs only if the first finds
        // nothing.
        index = findActivityIndex(w, h, true);
        if(index < 0) index = findActivityIndex(w, h, false);        
        if( index <0 ) index = -1;

        selectedIndex = index;

        if(selectedIndex != -1)
        {
            // Only reached when an index was found, so the get is within the list.
            GameActivityEntry selectedActivity = (GameActivityEntry) activityList.get(selectedIndex);

            if (activity != null)
            {
                log("StartGame" + "PackageName = " + selectedActivity.activityName+" Data Width="+selectedActivity.dataWidth
                        +" Data Height="+selectedActivity.dataHeight
                        +" ScaleW = "+selectedActivity.scaleW
                        +" ScaleH = "+selectedActivity.scaleH
                        +" TranslateX= "+selectedActivity.translateX
                        +" TranslateY= "+selectedActivity.translateY+" CanvasWidth= "+selectedActivity.canvasWidth
                        +" CanvasHeight= "+selectedActivity.canvasHeight+" Inch Screen = "+getScreenInches());

                // AppState gets the entry's canvas size first. The virtual-screen step below may
                // replace it.
                AppState.canvasWidth =selectedActivity.canvasWidth;
                AppState.canvasHeight=selectedActivity.canvasHeight;

                AppState.screenWidth = screenWidth;
                AppState.screenHeight = screenHeight;
				
                AppState.screenInches = getScreenInches();

                // For example, an entry with data 854x480 gives dataSize "854x480" and an app data
                // path of "854x480/".
                dataSize = selectedActivity.dataWidth+"x"+selectedActivity.dataHeight;
                
                AppContextHolder.appDataPath = dataSize+"/";

                // Appends "/" only when the path is not empty.
                if (resourcePath.length() > 0) resourcePath += "/";

                if (scalingEnabled) Screen.setScale(selectedActivity.scaleW, selectedActivity.scaleH);
                // Smoothing is turned on only when both axes are scaled; an entry scaled on just
                // one axis leaves it unchanged here.
                if (selectedActivity.scaleW != 1.0f && selectedActivity.scaleH != 1.0f)
                    Screen.setSmoothing(true);

                
                /*****Single and dual axis alignment steps*****/
                if(scalingEnabled)
                {
                    // Auto-align draws into the table canvas size set by findActivityIndex.
                    // Otherwise the entry's own data size is the canvas.
                    if (GameConfig.singleAxisAutoAlign || GameConfig.dualAxisAutoAlign)
                    {
                        Screen.setViewport(selectedActivity.translateX, selectedActivity.translateY, selectedActivity.canvasWidth, selectedActivity.canvasHeight);
                        Screen.setCanvasSize(selectedActivity.canvasWidth, selectedActivity.canvasHeight);
                    }
                    else
                    {
                        Screen.setViewport(selectedActivity.translateX, selectedActivity.translateY, selectedActivity.dataWidth, selectedActivity.dataHeight);
                        Screen.setCanvasSize(selectedActivity.dataWidth, selectedActivity.dataHeight);
                    }
                }                        
                
                if (selectedActivity.canvasWidth >= 800 || selectedActivity.canvasHeight >= 800)
                {
                    log("Virtual screen " + selectedActivity.canvasWidth + "x" + selectedActivity.canvasHeight);
                    
                    AppState.canvasWidth = selectedActivity.canvasWidth;
                    AppState.canvasHeight = selectedActivity.canvasHeight;
                }
                
                // Runs for any screen larger than 800x480 on either side and may override the
                // scale and viewport set above.
                if( screenWidth > 800 || screenHeight > 480 )
                {
                	int result[] = findVirtualScreen(selectedActivity.dataWidth, selectedActivity.dataHeight, screenWidth, screenHeight, 854, 480);
                	
                	// result[1] is -1 only when no candidate size passed the ratio test, or when
                	// the data width or height is already above 854 or 480.
                	if( result[1] != -1 )
                	{
                		log("selection virtualW = " + result[1] + " virtualH = " + result[2]);
                        
                		AppState.canvasWidth = result[1];
                        AppState.canvasHeight = result[2];
                		AppState.virtualScaled = true;
                		
                		// The scale stretches the virtual canvas to fill the screen. For example,
                		// a 1280x720 screen with a virtual 854x480 gives 1.499 by 1.5.
                		Screen.setScale((float) screenWidth / result[1], (float) screenHeight / result[2]);
                        Screen.setViewport(0, 0, result[1], result[2]);
                        Screen.setSmoothing(true);
                	}
                }

                // Starts from the intent that launched this activity, so its extras go along to
                // the game activity.
                Intent startGameIntent = activity.getIntent();

                startGameIntent.setClassName(activity.getPackageName(), selectedActivity.activityName);

                // These flags bring an already running instance to the front instead of stacking a
                // new one.
                startGameIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);


                
                // A square data size counts as portrait.
                if(selectedActivity.dataWidth>selectedActivity.dataHeight)
                startGameIntent.putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    startGameIntent.putExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                // The presence of the "pn_data_bundle" bundle is what marks the launch as coming
                // from a push.
                if (startGameIntent.getExtras() != null && startGameIntent.getExtras().getBundle("pn_data_bundle") != null)
                {
                    startGameIntent.putExtra("START_FROM_PUSH", true);
                }

                if(AppState.isDemo==true)
                {
                	if(activity.getIntent().getStringExtra("IS_DEMO")!=null)
                	startGameIntent.putExtra("IS_DEMO", activity.getIntent().getStringExtra("IS_DEMO"));
                	
                	if(activity.getIntent().getStringExtra("BLOCK_RECORD") != null)
                		startGameIntent.putExtra("BLOCK_RECORD", activity.getIntent().getStringExtra("BLOCK_RECORD"));
                	// In demo mode the game starts for a result with request code 274, so the
                	// launcher's result handler gets control when the game returns.
                	activity.startActivityForResult(startGameIntent, 274);
                }
                else
                {
                	activity.startActivity(startGameIntent);
                }
            }
        }
    }

    /**
     * Exact, case-sensitive comparison against each entry. It returns false for an empty array,
     * and stops at the first match.
     */
    private static boolean matchesAny(String s, String[] ss)
    {
        boolean exists = false;

        log(" DEVICE MODEL: "+s);

        for (int i = 0; i < ss.length; i++)  
        {
            if(s.compareTo(ss[i])==0)
            {
                exists = true;
                break;
            }
        }
  
        return exists;  
    }

    /**
     * Long side over short side, so the result is at least 1. For example, 800x480 gives 1.667 in
     * either order.
     */
    private static float aspectRatio(int w, int h)    
    {
        return w < h ? (float)h/w : (float)w/h;
    }

    /**
     * Splits the class name with the given pattern. In each piece that splits on "x" into exactly
     * two parts, it parses the width (first part) or the height (second part), and returns the
     * first positive value. Pieces that fail to parse are logged and skipped. For example, a piece
     * "800x480" yields 800 for width and 480 for height. It returns -1 when no piece qualifies.
     */
    private static int parseDimension(String activityName, boolean isWidth)
    {
        String[] components = activityName.split("[^[0-9][x][0-9]]");
        
        for (int i = 0; i < components.length; i++)
        {
            String[] wh = components[i].split("x");
            if (wh.length==2)
            {
                try
                {
                    int value = Integer.parseInt(wh[isWidth ? 0 : 1]);
                    if (value > 0) return value;

                }
                catch(Exception e)
                {
                    log("getWidthHeightParammeterError " + e);
                }
            }
        }
        return -1;
    }

    /**
     * Returns the index of the best entry in activityList for the screen, or -1. It may also write
     * canvas sizes into the chosen entry. The scale, translate and index values it compares come
     * from each entry's updateScale and applyAlignment.
     */
    private static int findActivityIndex(int screenW, int screenH, boolean usingScaleAxis)
    {
        float minScaleW = 1000;
        int idx = -1;
        log("MultipleScreen GetGameModule w="+screenW+" h="+screenH);

        for(int i=0;i<activityList.size();i++)
            ((GameActivityEntry)activityList.get(i)).updateScale(screenW, screenH, usingScaleAxis);
        
        // First pass, only while scaling is enabled and the screen is under 1000 wide. Among
        // entries no wider than the screen and with no translation on either axis, it takes the
        // one with the smallest scaleW.
        for(int i=0; i<activityList.size()&&scalingEnabled&&screenW<1000;i++)
        {
            if(screenW >= ((GameActivityEntry) activityList.get(i)).dataWidth && ((GameActivityEntry) activityList.get(i)).translateX == 0 && ((GameActivityEntry) activityList.get(i)).translateY == 0 && ((GameActivityEntry) activityList.get(i)).scaleW < minScaleW )
            {
                minScaleW = ((GameActivityEntry) activityList.get(i)).scaleW;
                idx = i;
            }
        }
        if(idx >= 0) 
        {
            log("MultipleScreen MATCH RATIO  "+idx);
            return idx;
        }
        
        idx = -1;
        /*****Single and dual axis alignment steps*****/
        if(GameConfig.singleAxisAutoAlign||GameConfig.dualAxisAutoAlign)
        {
            for(int i=0;i<activityList.size();i++)
            {
                // Auto-align works only on the first entry whose data size is exactly 480x800 or
                // 800x480. If there is none, this pass yields -1.
                if( (((GameActivityEntry)activityList.get(i)).dataWidth == refShortSide && 
                     ((GameActivityEntry)activityList.get(i)).dataHeight == refLongSide) ||
                    (((GameActivityEntry)activityList.get(i)).dataWidth == refLongSide && 
                     ((GameActivityEntry)activityList.get(i)).dataHeight == refShortSide))
                {
                    idx = i;
                    break;
                }
            }
            log("MultipleScreen use_Single_axis_auto_align " + GameConfig.singleAxisAutoAlign + " index:"+idx);
            
            if (idx >=0)
            {
                if (GameConfig.singleAxisAutoAlign)
                {
                    // The orientation test reads the static screen size, which launchGame sets to
                    // the same values it passes in.
                    if (screenWidth>screenHeight)
                    {                    
                        int i=0;
                        for(;i<singleAxisLandscapeTable.length;i++)    
                        {
                            if(singleAxisLandscapeTable[i][0] == screenWidth&& singleAxisLandscapeTable[i][1] == screenHeight)
                            {
                                ((GameActivityEntry)activityList.get(idx)).canvasWidth = (int)singleAxisLandscapeTable[i][2];
                                ((GameActivityEntry)activityList.get(idx)).canvasHeight = (int)singleAxisLandscapeTable[i][3];                                
                                ((GameActivityEntry)activityList.get(idx)).applyAlignment(screenWidth, screenHeight, usingScaleAxis);
                                break;
                            }
                        }
                        // The loop ran out without an exact row match, so this pass fails for this
                        // screen.
                        if( i==singleAxisLandscapeTable.length ) idx = -1;
                    }
                    else
                    {
                        int i=0;
                        for(;i<singleAxisPortraitTable.length;i++)    
                        {
                            if(singleAxisPortraitTable[i][0] == screenWidth&& singleAxisPortraitTable[i][1] == screenHeight)
                            {
                                ((GameActivityEntry)activityList.get(idx)).canvasWidth = (int)singleAxisPortraitTable[i][2];
                                ((GameActivityEntry)activityList.get(idx)).canvasHeight = (int)singleAxisPortraitTable[i][3];
                                ((GameActivityEntry)activityList.get(idx)).applyAlignment(screenWidth, screenHeight, usingScaleAxis);
                                break;
                            }
                        }
                        if( i==singleAxisPortraitTable.length ) idx = -1;
                    }
                }           

                // If both alignment flags are on, this lookup runs after the single-axis one on
                // the same entry, and its canvas values replace the earlier ones.
                if (GameConfig.dualAxisAutoAlign)
                {

                    if (screenWidth>screenHeight)
                    {                    
                        int i=0;
                        for(;i<dualAxisLandscapeTable.length;i++)
                        {
                            if(dualAxisLandscapeTable[i][0] == screenWidth&& dualAxisLandscapeTable[i][1] == screenHeight)
                            {
                                ((GameActivityEntry)activityList.get(idx)).canvasWidth = (int)dualAxisLandscapeTable[i][2];
                                ((GameActivityEntry)activityList.get(idx)).canvasHeight = (int)dualAxisLandscapeTable[i][3];                                
                                ((GameActivityEntry)activityList.get(idx)).applyAlignment(screenWidth, screenHeight, usingScaleAxis);
                                break;
                            }
                        }
                        if( i==dualAxisLandscapeTable.length ) idx = -1;
                    }
                    else
                    {
                        int i=0;
                        for(;i<dualAxisPortraitTable.length;i++)
                        {
                            if(dualAxisPortraitTable[i][0] == screenWidth&& dualAxisPortraitTable[i][1] == screenHeight)
                            {
                                ((GameActivityEntry)activityList.get(idx)).canvasWidth = (int)dualAxisPortraitTable[i][2];
                                ((GameActivityEntry)activityList.get(idx)).canvasHeight = (int)dualAxisPortraitTable[i][3];
                                ((GameActivityEntry)activityList.get(idx)).applyAlignment(screenWidth, screenHeight, usingScaleAxis);
                                break;
                            }
                        }
                        if( i==dualAxisPortraitTable.length ) idx = -1;
                    }
                }
            }
            if(idx >= 0)
            {
                    log("MultipleScreen AUTO ALIGNMENT  "+idx);            
                    return idx;
            }
        }
        
        
        // The last pass recomputes every entry's scale, which undoes any alignment changes made
        // above.
        for (int j=0; j<activityList.size(); j++)
            ((GameActivityEntry) activityList.get(j)).updateScale(screenW, screenH, usingScaleAxis);
        
        // Scale levels are tried in order. Within a level, the entry whose scaled data area leaves
        // the least screen area uncovered wins, and the first level with any entry decides. For
        // example, on 1280x720, an 854x480 entry scaled 1.5 on both axes covers 1281x720 = 922320,
        // so its uncovered area is 921600 - 922320 = -720. Negative values win over any positive
        // value.
        for (int i=0; i<scaleLevels.length; i++)
        {
            idx = -1;
            int minUncovered = screenW*screenH;
            for (int j=0; j<activityList.size(); j++)
            {                
                if ( i == ((GameActivityEntry) activityList.get(j)).getScaleIndex())
                {                    
                    if(idx==-1 || minUncovered > screenW*screenH-(int)(((GameActivityEntry) activityList.get(j)).scaleH*(((GameActivityEntry) activityList.get(j)).dataWidth*((GameActivityEntry) activityList.get(j)).scaleW*((GameActivityEntry) activityList.get(j)).dataHeight)))
                    {
                        idx = j;
                        minUncovered = screenW*screenH-(int)(((GameActivityEntry) activityList.get(j)).scaleH*(((GameActivityEntry) activityList.get(j)).dataWidth*((GameActivityEntry) activityList.get(j)).scaleW*((GameActivityEntry) activityList.get(j)).dataHeight));
                    }
                    
                }
            }
            if(idx >= 0) return idx;
        }
              
        idx = -1;
        return idx;
    }
    
    /**
     * Searches candidate sizes from 854x480 down to dataW x dataH for the one whose letterbox
     * margins are most even at uniform scale. Only result[1] and result[2] are set, to the width
     * and height; all three slots stay -1 when nothing qualifies.
     */
    private static int[] findVirtualScreen(int dataW, int dataH, int screenW, int screenH, int vScreenW, int vScreenH)
    {
    	float screenRatio = aspectRatio(screenW, screenH);
    	
    	int[] result = new int[] { -1, -1, -1 };
    	
    	int minMarginDelta = 0;
    	
    	for(int i = 854; i >= dataW; i--)
    	{
    		for(int j = 480; j >= dataH; j--)
    		{
    			log("Checking case WIDTH = " + i + ", HEIGHT = " + j);
    			float virtualRatio = aspectRatio(i, j);
    			
    			log("Virtual ratio = " + virtualRatio + " / " + screenRatio);
    			
    			// Only candidates within 0.2 of the screen's aspect ratio are considered. For
    			// example, 1280x720 (1.778) against 854x480 (1.779) passes.
    			if (Math.abs(screenRatio - virtualRatio) < 0.2)
    			{
    			    float scaleFactorW = (float) screenW / (float) i;
    			    float scaleFactorH = (float) screenH / (float) j;
    			    
    			    // The two checks leave both factors at the smaller one, so the scale is
    			    // uniform and the whole candidate fits on screen.
    			    if(scaleFactorW > scaleFactorH)
    			    {
    			        scaleFactorW = scaleFactorH;
    			    }
    			    
    			    if(scaleFactorH > scaleFactorW)
                    {
                        scaleFactorH = scaleFactorW;
                    }
    			    
    			    // The margins are the space left on each axis in candidate units. For 1280x720
    			    // and 854x480, the scale is 1.4988, marginX is 0 and marginY is (480.38 - 480)
    			    // / 2, which truncates to 0.
    			    int marginX = (int) ((screenW/scaleFactorW - i) / 2.f);
    			    int marginY = (int) ((screenH/scaleFactorH - j) / 2.f);
    			            
    			    int deltaX = Math.abs(marginX - marginY);
    			            
    			            log("marginX = " + marginX + ", marginY = " + marginY);
    			            
    			    // The first candidate that passes seeds the minimum. Because the comparison
    			    // below is strict, ties keep the earlier, larger size; so on 1280x720, 854x480
    			    // is kept with a delta of 0.
    			    if( result[1] == -1 )
    			    {
						result[1] = i;
						result[2] = j;
						minMarginDelta = deltaX;
					}
    			    
                    if (deltaX < minMarginDelta)
    				{
    					minMarginDelta = deltaX;
						result[1] = i;
						result[2] = j;
						
						log("New sreen that maybe used to re-align: " + i + "x" + j + ", tX = " + marginX + ", tY = " + marginY);
    				}
    			}
    			else if (screenWidth == 1024 && screenHeight == 720)
                {
                    float scaleFactorW = (float) screenW / (float) i;
                    float scaleFactorH = (float) screenH / (float) j;
                    
                    if(scaleFactorW > scaleFactorH)
                    {
                        scaleFactorW = scaleFactorH;
                    }
                    
                    if(scaleFactorH > scaleFactorW)
                    {
                        scaleFactorH = scaleFactorW;
                    }
                    
                    int marginX = (int) ((screenW/scaleFactorW - i) / 2.f);
                    int marginY = (int) ((screenH/scaleFactorH - j) / 2.f);
                            
                    int deltaX = Math.abs(marginX - marginY);
                            
                            log("marginX = " + marginX + ", marginY = " + marginY);
                            
                    if( result[1] == -1 )
                    {
                        result[1] = i;
                        result[2] = j;
                        minMarginDelta = deltaX;
                    }
                    
                    if (deltaX < minMarginDelta)
                    {
                        minMarginDelta = deltaX;
                        result[1] = i;
                        result[2] = j;
                        
                        log("New sreen that maybe used to re-align: " + i + "x" + j + ", tX = " + marginX + ", tY = " + marginY);
                    }
                }
    		}
    	}
    	
    	return result;
    }

    private static double getScreenInches()
    {
        double inches = 0;
        // Without an activity (none given to the constructor) the size is unknown: 0.
        if (activity == null) return inches;
        // The metrics give the device's own pixel counts, not the swapped values computed in
        // launchGame.
        DisplayMetrics dm =  activity.getResources().getDisplayMetrics();

        // The diagonal is in inches. For example, 1920x1080 at 440 dpi on both axes gives
        // sqrt(4.36² + 2.45²) ≈ 5.0.
        inches = Math.sqrt(Math.pow(dm.widthPixels/dm.xdpi, 2) + Math.pow(dm.heightPixels/dm.ydpi, 2));
        
        log("Screen inch of devices : "+inches);
        return inches;
    }
    
    /**
     * Reads the platform's navigation bar height resource in pixels. It returns 0 when there is no
     * activity or the resource is not found.
     */
    private static int getNavigationBarHeight() 
    {
        int result = 0;
        if (activity == null) return result;
        int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) 
        {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
    // Debug messages are built but not printed.
    private static void log(String message)
    {
    }
}
