/*
 * Shows the screenshot, hint and purchase terms for one game and starts its purchase or download.
 * onCreate takes the entry at the GAME_INDEX extra from IGP.entries, sizes the screenshot area
 * from the game's first icon bitmap and picks the hint text; onWindowFocusChanged narrows the hint
 * and fills the condition text for SMS-type games. startDownload sends type 1 entries to SMS and
 * others to IGPDownloadFreemium with request code 100. onActivityResult then opens the fetched
 * link on 101 or shows a dialog on 102, and the back key returns to the IGP activity.
 */
package com.solsatra.android2d.igp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsatra.android.GloftRF14.R;
import com.solsatra.android.GloftRF14.SMS;

import java.util.ArrayList;

public class IGPScreenshot extends Activity {
    /**
     * Static and shared by every instance: the first instance's layout params object is kept and
     * its size rewritten for each game shown later.
     */
    private static LinearLayout.LayoutParams cachedLayoutParams = null;
    Button closeButton;
    Button skipButton;
    private TextView hintView;
    private TextView conditionView;
    private ImageView screenshotView;
    private RelativeLayout screenshotLayout;
    int gameIndex = -1;
    private int gameType = 0;
    LinearLayout hintLayout = null;
    private GameItem selectedEntry = null;
    /**
     * True only for type 1 games whose carrier code is one of the three listed; it switches the
     * hint and condition to other SMS texts.
     */
    private boolean isRestrictedRegion = false;

    private View.OnTouchListener touchListener = new ScreenshotTouchListener(this);

    private View.OnClickListener clickListener = new ConditionClickListener(this);

    // Starts the SMS purchase or the freemium download for the selected game.
    static void startDownload(IGPScreenshot screenshot) {
        // The entry that onCreate took for gameIndex, null for a negative one. Type 1 goes to SMS.
        // Any other type passes item.url as GAME_INDEX, which IGPDownloadFreemium parses as a
        // 1-based number.
        GameItem item = screenshot.selectedEntry;
        if (item != null) {
            if (item.type == 1) {
                SMS.startSmsPage(item.url, item.name, IGP.getGameUrl(screenshot.gameIndex),
                        IGPConfig.serviceCode, "com.solsatra.android2d.igp.IGPScreenshot");
            } else {
                Intent intent = new Intent(screenshot, IGPDownloadFreemium.class);
                intent.putExtra("GAME_INDEX", item.url);
                // Request code 100 is the one onActivityResult handles.
                screenshot.startActivityForResult(intent, 100);
            }
        }
    }

    public final void returnToMain() {
        Intent intent = new Intent(this, IGP.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing IGP activity back and removes activities
        // above it; this one also finishes.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                // Result 101 opens IGPDownloadFreemium.downloadUrl with ACTION_VIEW in a new task
                // after a 100 ms pause; an interrupt only ends the pause early.
                if (resultCode == 101) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) {
                    }
                    Intent downloadIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(IGPDownloadFreemium.downloadUrl));
                    downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(downloadIntent);
                } else if (resultCode == 102) {
                    TextView tv = new TextView(this);
                    if (IGP.isCurrentLanguage("AR") && !IGP.isHoneycomb()) {
                        Typeface tf = IGP.getTypeface();
                        if (tf != null) {
                            tv.setTypeface(tf);
                        }
                        tv.setGravity(Gravity.RIGHT);
                    }
                    tv.setText(Html.fromHtml(IGP.getLocalizedText(5) + "<br />" + IGP.getLocalizedText(6)));
                    // This CENTER replaces the RIGHT gravity set just above for Arabic, so the
                    // dialog text is centered in every language.
                    tv.setGravity(Gravity.CENTER);
                    tv.setPadding(10, 10, 10, 10);
                    new AlertDialog.Builder(this)
                            .setView(tv)
                            .setPositiveButton(IGP.getLocalizedText(4), new CancelClickListener(this))
                            .setNegativeButton(IGP.getLocalizedText(3), new LinkClickListener(this))
                            .show();
                }
                break;
        }
        // The superclass is called for every request code, including 100.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wigp_screenshot);
        setRequestedOrientation(IGP.isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // getExtras must be non-null here; a missing GAME_INDEX reads as 0, the first entry.
        gameIndex = getIntent().getExtras().getInt("GAME_INDEX");
        // A negative index leaves selectedEntry null, so startDownload does nothing and no
        // condition is shown.
        if (gameIndex >= 0) {
            selectedEntry = (GameItem) IGP.entries.get(gameIndex);
        }
        gameType = getIntent().getExtras().getInt("GAME_TYPE");
        closeButton = (Button) findViewById(R.id.wigp_btn_screenshot_close);
        closeButton.setOnTouchListener(touchListener);
        skipButton = (Button) findViewById(R.id.wigp_btn_screenshot_skip);
        skipButton.setOnTouchListener(touchListener);
        conditionView = (TextView) findViewById(R.id.wigp_tv_condition);
        conditionView.setMovementMethod(ScrollingMovementMethod.getInstance());
        conditionView.setOnClickListener(clickListener);
        conditionView.setVisibility(View.GONE);
        screenshotView = (ImageView) findViewById(R.id.wigp_img_screenshot);
        // Only type 1 games register this activity with SMS and check the carrier.
        if (gameType == 1) {
            SMS.setPendingActivity(this);
            String carrier = SMS.getCarrierCode();
            if (carrier != null) {
                isRestrictedRegion = carrier.equals("Germany") || carrier.equals("Denmark") || carrier.equals("Austria");
            }
        }
        // The first bitmap of the game's group is shown as the screenshot, only when the index is
        // inside groupItemIcons.
        if (IGP.groupItemIcons != null && gameIndex >= 0 && gameIndex < IGP.groupItemIcons.size()) {
            screenshotView.setImageBitmap(
                    (Bitmap) ((ArrayList<?>) IGP.groupItemIcons.get(gameIndex)).get(0));
        }
        hintView = (TextView) findViewById(R.id.wigp_tv_screenshot_hint);
        if (IGP.isCurrentLanguage("AR") && !IGP.isHoneycomb()) {
            Typeface tf = IGP.getTypeface();
            if (tf != null) {
                hintView.setTypeface(tf);
            }
            hintView.setGravity(Gravity.RIGHT);
        }
        String hintStr;
        // Type 1 in a restricted region uses the SMS content for the entry; when that is null or
        // empty, and in all other cases, localized text 0 is used.
        if (gameType == 1) {
            if (isRestrictedRegion && selectedEntry != null) {
                hintStr = SMS.getSmsContent(selectedEntry.url, selectedEntry.name);
            } else {
                hintStr = "";
            }
            if (hintStr == null || hintStr.equals("")) {
                hintStr = IGP.getLocalizedText(0);
            }
            if (hintStr != null) {
                hintView.setText(hintStr);
            }
        } else {
            hintStr = IGP.getLocalizedText(0);
            if (hintStr != null) {
                hintView.setText(hintStr);
            }
        }
        screenshotLayout = (RelativeLayout) findViewById(R.id.wigp_screenshot_layout);
        // Only the first instance's params are taken; later screens reuse and set that same
        // object.
        if (cachedLayoutParams == null) {
            cachedLayoutParams = (LinearLayout.LayoutParams) screenshotLayout.getLayoutParams();
        }
        if (cachedLayoutParams != null && IGP.groupItemIcons != null && gameIndex >= 0 && gameIndex < IGP.groupItemIcons.size()) {
            // Large screens get a fixed 454 by 272 area for both the container and the image;
            // otherwise the container takes the bitmap's pixel size and the image keeps its own
            // params.
            if (IGP.isLargeScreen()) {
                cachedLayoutParams.width = 454;
                cachedLayoutParams.height = 272;
                cachedLayoutParams.gravity = Gravity.CENTER;
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) screenshotView.getLayoutParams();
                layoutParams.width = cachedLayoutParams.width;
                layoutParams.height = cachedLayoutParams.height;
                screenshotView.setLayoutParams(layoutParams);
            } else {
                cachedLayoutParams.width = ((Bitmap) ((ArrayList<?>) IGP.groupItemIcons.get(gameIndex)).get(0)).getWidth();
                cachedLayoutParams.height = ((Bitmap) ((ArrayList<?>) IGP.groupItemIcons.get(gameIndex)).get(0)).getHeight();
            }
            screenshotLayout.setLayoutParams(cachedLayoutParams);
        }
        hintLayout = (LinearLayout) findViewById(R.id.wigp_layout_tv_screenshot_hint);
        hintLayout.setVisibility(View.VISIBLE);
        hintLayout.setOnTouchListener(touchListener);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns to IGP and then still passes the key to the superclass.
            returnToMain();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hintView != null) {
            int textWidth = hintView.getMeasuredWidth();
            // maxWidth is the container width less two skip-button widths times density; for width
            // 454, a 40-pixel button and density 1.5 it is 454 - 120 = 334, and the hint is
            // narrowed only when wider than that.
            float maxWidth = (float) (cachedLayoutParams.width - skipButton.getWidth() * 2.0 * IGP.density);
            if (textWidth > maxWidth) {
                hintView.setWidth((int) maxWidth);
            }
            hintView.invalidate();
        }
        if (conditionView != null) {
            // The condition is cleared and rebuilt on every focus change. Restricted regions use
            // checkPageUnlock, others getSmsContent; pipes become line breaks, so "A|B" shows as
            // two lines.
            conditionView.setText("");
            String conditionStr = null;
            if (selectedEntry != null && selectedEntry.type == 1) {
                if (isRestrictedRegion) {
                    conditionStr = SMS.checkPageUnlock(selectedEntry.url, selectedEntry.name);
                } else {
                    conditionStr = SMS.getSmsContent(selectedEntry.url, selectedEntry.name);
                }
                if (conditionStr != null) {
                    if (conditionStr.indexOf("|") != -1) {
                        conditionStr = conditionStr.replace("|", "\n");
                    }
                    conditionView.setText(conditionStr);
                }
            }
            // The view is shown only for non-empty text; entries that are not type 1 always hide
            // it.
            if (conditionStr != null && !conditionStr.equals("")) {
                conditionView.setVisibility(View.VISIBLE);
            } else {
                conditionView.setVisibility(View.GONE);
            }
            conditionView.invalidate();
        }
    }
}
