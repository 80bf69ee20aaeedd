/*
 * Shows a full-screen list of promoted games, built from a packed binary asset and a raw text
 * config. launch reads the asset's offset table and header block into static arrays. It then looks
 * up each promo and freemium name in the config to build GameItem entries and their links, and
 * prepares an optional operator link. loadResources later reopens the asset and decodes text and
 * bitmaps block by block, moving the shared dataPos cursor, so DATA_HEADER has to be loaded again
 * after launch has released the table. The activity lays out its views from those static bitmaps
 * in onCreate, builds the list once its window gains focus, and on close drops the images and
 * finishes.
 */
package com.solsatra.android2d.igp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solsatra.android.GloftRF14.R;
import com.solsatra.android.GloftRF14.SMS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * All loaded data lives in static fields, so launch and loadResources can run before the activity
 * exists; the instance fields hold only views, the adapter and the touch listener.
 */
public class IGP extends Activity {

	// Resource groups accepted by loadResources
	private static final int DATA_WELCOME_IMAGES = -1;
	/**
	 * These values double as block indexes into the data file: loadResources passes resourceType
	 * straight to readDataBlock, and launch reads block 0 as the header. DATA_WELCOME_IMAGES is
	 * negative, so it never reads a block and only loads separate asset files.
	 */
	private static final int DATA_HEADER = 0;
	private static final int DATA_STRINGS = 1;
	private static final int DATA_HEADER_BITMAPS = 2;
	private static final int DATA_PROMO_ICONS = 3;
	private static final int DATA_FREEMIUM_ICONS = 4;
	private static final int DATA_RELEASE = 5;

	// Flags for isUsable
	private static final int ISUSABLE_NOT_EMPTY = 1;
	/**
	 * Bit flags that can be ORed together; each set bit adds one reason for isUsable to reject a
	 * string.
	 */
	private static final int ISUSABLE_CHECK_NOT_DEL = 2;
	private static final int ISUSABLE_CHECK_NOT_NO = 4;

	private static final String CONTENT_FILE_NAME = "content";
	private static final String WELCOME_IMAGE_FILENAME = "welcome.png";
	private static final String WELCOME_LOGO_NAME = "welcome_logo_";
	private static final String TYPEFACE_NAME = "dejavusans.ttf";

	public static int screenWidth, screenHeight;
	private static Context context;
	
	/**
	 * Section markers looked up in the raw config. A config line matches when it contains the
	 * marker anywhere, and its value is the text after its first colon.
	 */
	private static String 
		promosSection = "IGP-PROMOS", 
		freemiumSection = "IGP-FREEMIUM", 
		welcomeSection = "IGP-WELCOME", 
		versionSection = "IGP-VERSION", 
		operatorSection = "URL-OPERATOR", 
		templateSection = "URL-TEMPLATE-GAME";
	
	private static byte[][] dataCache;
	private static String[] promoNames, freemiumNames;
	/**
	 * dataPos is the read cursor shared by readShort, readStringArray and the bitmap readers; each
	 * read advances it, and loadResources resets it to 0 on every call.
	 */
	private static int headerBitmapCount, iconBitmapCount, dataPos;
	private static String screenSize;
	/**
	 * Indexed by entry. The icon and item index tables are further indexed by language and then by
	 * item position, as [entry][language][item].
	 */
	private static int[] promoItemCounts, freemiumItemCounts;
	private static int freemiumCount;
	private static int[][] promoIconIndexes, freemiumIconIndexes;
	private static int[][][] promoItemIndexes, freemiumItemIndexes;
	private static AssetManager assets;
	/**
	 * Byte offsets of each block, counted from the end of the offset table. Block i spans
	 * dataOffsets[i] to dataOffsets[i+1], so the last offset only closes the block before it.
	 */
	private static int[] dataOffsets;
	private static int dataEntryCount;
	private static String contentText;
	private static boolean redirectEnabled, contentLoaded;
	private static int promoCount;
	public static int totalCount;
	private static String[] texts;
	/**
	 * Stored as short but masked with 0xFFFF wherever it is used, so offsets up to 65535 work.
	 */
	private static short[] textOffsets;
	public static boolean pending=false;
	public static String pendingText="";
	public static int pendingCount=0;
	public static boolean isPortrait=false;
	public static boolean igpActive=false;
	public static boolean padListItems=false;
	public static String userAgent=null;
	public static boolean closed=false;

	private static boolean listCreated=false;
	private static boolean active=false;
	private static String version = "2.5.2";
	private static String versionAlt = "2.5.2d";

	static boolean operatorUrlValid = false;
	
	private static String operatorUrl = "";
	// The data file name
	public static String dataFileName = "dataIGP";

	/**
	 * Marker that parseContentParam replaces, inside the template text, with a zone's value.
	 */
	private static String placeholder = "XXXX";
	private static String categoryParam = "&ctg=";
	private static String languageParam = "&lg=";
	private static String promoTrackCode = "SC", freemiumTrackCode = "SCFR";
	private static String operatorTrackCode = "CCTL";
	private static String redirectHost = "ads.vendor.example/redir";
	private static String fieldSeparator = ";";
	
	public static int languageIndex = 0;
	private static boolean hasWelcomePage = false;
	private static String[] languages = new String[0];
	public static boolean welcomeMode = false;
	
	/**
	 * Each ends up one more than the largest index read from the tables, which is how many group
	 * icons and item bitmaps the matching icon block holds.
	 */
	private static int maxPromoIconCount = 0, maxPromoItemCount = 0;
	private static int maxFreemiumIconCount = 0, maxFreemiumItemCount = 0;
	/**
	 * These count only entries that received a usable link, and they supply the number in each
	 * link's tracking suffix.
	 */
	private static int promoShownCount = 0, freemiumShownCount = 0;
	private static String operatorUrlRaw = "";
	
	public static ArrayList itemIcons = null;
	public static ArrayList groupIcons = null;
	public static ArrayList groupItemIcons = null;

	public static Bitmap headerBitmap = null;
	private static Bitmap welcomeBackground = null;
	private static Bitmap welcomeBitmap = null;
	private static Bitmap welcomeLogoBitmap = null;
	public static Bitmap moreGameBackground = null;
	public static Bitmap moreGameLogo = null;
	private static Bitmap moreGameIcon = null;
	private static Bitmap playNowTextBitmap = null;

	public static ArrayList entries = null;
	public static int[][] layoutGrid = null;

	public static float density = 1f;

	private static Typeface typeface = null;
	private static boolean readyToShow = false;
	
	private GameListAdapter listAdapter;

	LinearLayout welcomePage = null;
	private LinearLayout welcomeMoreGameLayout = null;
	private LinearLayout moreGameLayout = null;
	private LinearLayout moreGameContainer = null;
	private LinearLayout listLayout = null;

	private RelativeLayout welcomeSplashLayout = null;
	private RelativeLayout playNowLayout = null;
    private ListView gameListView;

	private ImageView welcomeMaskView;
	private ImageView playNowTextView;
	private ImageView moreGameView;
	private ImageView welcomeView;
    private ImageView welcomeLogoView;
	ImageView moreGameBackgroundView;
	
	Button closeButton;
	Button playNowButton;

	private View.OnTouchListener touchListener = new PanelTouchListener(this);


	/**
	 * Parses block 0 and the config into the static state; the width and height passed in feed
	 * isLargeScreen and the layout code. The do-while(false) lets any failed step break out and
	 * still reach the cleanup at the end.
	 */
	public static void launch(Context c, final int widthPixels, final int heightPixels) {
		active = true;
				
		screenWidth = widthPixels;
		screenHeight = heightPixels;

		assets = c.getAssets();
		context = c;

		// Reset on every call because these fields are static and launch may run more than once.
		maxPromoIconCount = maxPromoItemCount = 0;
		maxFreemiumIconCount = maxFreemiumItemCount = 0;
		promoShownCount = freemiumShownCount = 0;
		
		do {
			try {
				if (!readDataHeader()) {
					break;
				}

				byte[] rawBytes;
				int length;

				// Block 0 is the header. The reads below must follow its field order exactly,
				// since each readShort consumes two bytes and each string consumes its length.
				rawBytes = readDataBlock(0);
				readShort(rawBytes);
				length = readShort(rawBytes);
				// Built and dropped: only moving the cursor past these strings matters, so that
				// the later fields can be reached.
				new String(rawBytes, dataPos, length);
				dataPos += length;
				length = readShort(rawBytes);
				new String(rawBytes, dataPos, length);
				dataPos += length;
				length = readShort(rawBytes);
				new String(rawBytes, dataPos, length);
				dataPos += length;
				length = readShort(rawBytes);
				new String(rawBytes, dataPos, length);
				dataPos += length;
				length = readShort(rawBytes);
				new String(rawBytes, dataPos, length);
				dataPos += length;
				// Counts of the bitmaps stored in the header-bitmap block: the header images come
				// first, then the icon images.
				headerBitmapCount = readShort(rawBytes);
				iconBitmapCount = readShort(rawBytes);
				length = readShort(rawBytes);
				new String(rawBytes, dataPos, length);
				dataPos += length;
				length = readShort(rawBytes);
				screenSize = new String(rawBytes, dataPos, length);
				dataPos += length;
				readShort(rawBytes);
				// The second of these two shorts, when it equals 1, marks that the data carries
				// welcome-page images.
				hasWelcomePage = (readShort(rawBytes) == 1);
				languages = readStringArray(rawBytes);
				promoNames = readStringArray(rawBytes);
				
				// readStringArray returns null when the count is 0, so the whole promo table is
				// skipped and promoCount is not set here.
				if (promoNames != null) {
					promoItemCounts = new int[promoNames.length];
					
					for(int i = 0; i < promoNames.length; i++) { 
						promoItemCounts[i] = readShort(rawBytes); 
					}
					
					promoIconIndexes = new int[promoNames.length][];
					promoItemIndexes = new int[promoNames.length][][];
					
					for(int i = 0; i < promoNames.length; i++) {
						promoIconIndexes[i] = new int[languages.length];
						promoItemIndexes[i] = new int[languages.length][];
					}
					
					for(int i = 0; i < languages.length; i++) {
						for(int j = 0; j < promoNames.length; j++) {
							// Every language's item array has the entry's item count, so all
							// languages list the same number of items for a given entry.
							promoItemIndexes[j][i] = new int[promoItemCounts[j]];
						}
					}
					
					// Stored order per entry: one icon index per language, then the item indexes
					// for each language in turn. With 2 languages and 3 items that is 2 icon
					// shorts followed by 6 item shorts.
					for(int i = 0; i < promoNames.length; i++) {
						for(int j = 0; j < languages.length; j++) {
							promoIconIndexes[i][j] = readShort(rawBytes);
							maxPromoIconCount = (maxPromoIconCount < promoIconIndexes[i][j]) ? promoIconIndexes[i][j] : maxPromoIconCount;
						}
						
						for(int j = 0; j < languages.length; j++) {
							for(int k = 0; k < promoItemCounts[i]; k++) {
								promoItemIndexes[i][j][k] = readShort(rawBytes);
								maxPromoItemCount = (maxPromoItemCount < promoItemIndexes[i][j][k]) ? promoItemIndexes[i][j][k] : maxPromoItemCount;
							}
						}
					}
					
					// Turns the largest index into a count: indexes 0, 2 and 1 give a maximum of
					// 2, so 3 bitmaps are read later.
					maxPromoIconCount += 1;
					maxPromoItemCount += 1;
				}
				
				// Uses the same layout as the promo table and is read straight after it.
				freemiumNames = readStringArray(rawBytes);
				
				if (freemiumNames != null) {
					freemiumItemCounts = new int[freemiumNames.length];
					
					for(int i = 0; i < freemiumNames.length; i++) { 
						freemiumItemCounts[i] = readShort(rawBytes); 
					}
					
					freemiumIconIndexes = new int[freemiumNames.length][];
					freemiumItemIndexes = new int[freemiumNames.length][][];

					for(int i = 0; i < freemiumNames.length; i++) {
						freemiumIconIndexes[i] = new int[languages.length];
						freemiumItemIndexes[i] = new int[languages.length][];
					}
					
					for(int i = 0; i < languages.length; i++) {
						for(int j = 0; j < freemiumNames.length; j++) {
							freemiumItemIndexes[j][i] = new int[freemiumItemCounts[j]];
						}
					}
					
					for(int i = 0; i < freemiumNames.length; i++) {
						for(int j = 0; j < languages.length; j++) {
							freemiumIconIndexes[i][j] = readShort(rawBytes);
							maxFreemiumIconCount = (maxFreemiumIconCount < freemiumIconIndexes[i][j]) ? freemiumIconIndexes[i][j] : maxFreemiumIconCount;
						}
						
						for(int j = 0; j < languages.length; j++) {
							for(int k = 0; k < freemiumItemCounts[i]; k++) {
								freemiumItemIndexes[i][j][k] = readShort(rawBytes);
								maxFreemiumItemCount = (maxFreemiumItemCount < freemiumItemIndexes[i][j][k]) ? freemiumItemIndexes[i][j][k] : maxFreemiumItemCount;
							}
						}
					}
					
					maxFreemiumIconCount += 1;
					maxFreemiumItemCount += 1;
				}
				
				// Drops the offset table; loadResources(DATA_HEADER) must rebuild it before any
				// block can be read again.
				releaseData();

			} catch (Exception ex) {
				ex.printStackTrace();
				break;
			}
			
			// //////////////////////////////////////////////////////////////////////////////////////////////////
			// /////////////////////////// CONFIG /////////////////////////////////////////////////
			// //////////////////////////////////////////////////////////////////////////////////////////////////			
			try {
				// Reads the template line. When it is missing, empty, DEL, NO or 0, the loop is
				// left before entries are built, so entries keeps its earlier value (null on the
				// first run) and the activity closes itself once it gains focus.
				contentText = readContentValue(templateSection);
				if (!isUsable(contentText, ISUSABLE_NOT_EMPTY | ISUSABLE_CHECK_NOT_DEL | ISUSABLE_CHECK_NOT_NO)) {
					break;
				}
				contentText = contentText.trim();
				contentLoaded = true;
				// Tracking parameters are appended to links only when the template contains
				// redirectHost.
				if (contentText.indexOf(redirectHost) != -1) {
					redirectEnabled = true;
				}
			} catch (Exception ex) {
			}

			entries = new ArrayList();
			
			if (promoNames != null) {	
				for (int i = 0; i < promoNames.length; i++) {
					// Promo items get type 1 and positions 0 to n-1, and freemium items follow
					// them with type 0. This keeps an item's position in entries equal to the
					// index that getGameUrl receives.
					GameItem newItem = new GameItem(promoNames[i], i, 1, ""+(i+1));
					resolveEntry(promoNames[i], ISUSABLE_NOT_EMPTY | ISUSABLE_CHECK_NOT_DEL | ISUSABLE_CHECK_NOT_NO, promosSection, contentText, 1, newItem);
					entries.add(newItem);
				}
			}
			
			if (freemiumNames != null) {
				// Freemium numbering continues after the promos: with 3 promos, the first freemium
				// index is 3.
				int firstFreemiumIndex = (promoNames != null) ? promoNames.length : 0;
				for (int i = 0; i < freemiumNames.length; i++) {
					GameItem newItem = new GameItem(freemiumNames[i], firstFreemiumIndex+i, 0, ""+(i+1));
					resolveEntry(freemiumNames[i], ISUSABLE_NOT_EMPTY | ISUSABLE_CHECK_NOT_DEL | ISUSABLE_CHECK_NOT_NO, freemiumSection, contentText, 0, newItem);
					entries.add(newItem);
				}
			}
			
			if (promoNames != null) { promoCount = promoNames.length; }
			if (freemiumNames != null) { freemiumCount = freemiumNames.length; }
			
			// Counts every entry, whether or not it got a link; the operator link, if added, takes
			// the one extra slot after them.
			totalCount = promoCount + freemiumCount;
			
			try{
				String tmpOperatorUrl = readContentValue(operatorSection).trim();
				if (isUsable(tmpOperatorUrl, ISUSABLE_NOT_EMPTY | ISUSABLE_CHECK_NOT_DEL | ISUSABLE_CHECK_NOT_NO)) {
					operatorUrlRaw = tmpOperatorUrl;
					operatorUrl = operatorUrlRaw;
					operatorUrlValid = true;
				} else {
					operatorUrlValid = false;
				}
			} catch (Exception ex) {}
			
			// Adds one more row, and getGameUrl returns the operator URL for any index at or past
			// promoCount + freemiumCount.
			if (operatorUrlValid && redirectEnabled) {
				operatorUrl += categoryParam + operatorTrackCode;
				totalCount++;
			}
			
			// Runs only when at least one entry received a usable link.
			if (promoShownCount > 0 || freemiumShownCount > 0) {
				String contentOptions = readContentValue(welcomeSection);

				// welcomeMode is only ever cleared here, never set. It keeps the caller's value
				// only when the welcome section is exactly 1 and the data has a welcome page.
				if (contentOptions.toUpperCase().compareTo("1") != 0 || !hasWelcomePage) {
					welcomeMode = false;
				}
				
				String contentVersion = readContentValue(versionSection);
				
				if (contentVersion.compareTo(version) == 0) {
					if (promoCount <= 0 && freemiumCount > 0) { countEnabledEntries(); }
				} else if (contentVersion.compareTo(versionAlt) == 0) {
					if (promoCount > 0) { countEnabledEntries(); }
				}
			}
		} while (false);
		
		// The section names, separator and codes stay: the next launch reads them again.
		contentText = null;
		// Forces getTypeface to load the font again in the next session.
		typeface = null;
				
		System.gc();
	}

	/**
	 * Looks up an entry's value and, if it is usable, marks the item selected and stores its link,
	 * adding a numbered tracking code when redirects are on. With a loaded template it reads the
	 * whole section and extracts zoneKey's value through parseContentParam; otherwise it reads the
	 * line whose marker is "-" followed by zoneKey. Exceptions are swallowed.
	 */
	private static void resolveEntry(String zoneKey, int flags, String sectionName, String templateText, int type, GameItem item) {
		try {
			String result;
			
			if (contentLoaded) {
				result = readContentValue(sectionName);
				result = parseContentParam(result, zoneKey, templateText);
			} else {
				result = readContentValue("-" + zoneKey);
			}
			
			if (!isUsable(result, ISUSABLE_NOT_EMPTY | ISUSABLE_CHECK_NOT_DEL | ISUSABLE_CHECK_NOT_NO)) {
				return;
			}
			
			if (result.toUpperCase().compareTo("NO") == 0 || result.toUpperCase().compareTo("0") == 0) {					
				return;
			}
				
			item.selected = true;
			item.gameLink = result;
			
			if (!item.selected) {
				return;
			}
			
			switch (type) {
				case 1 :
					// Numbered by selection order and zero-padded below 10: the third shown promo
					// gets categoryParam plus SC03, and the twelfth gets SC12.
					++promoShownCount;
					if (redirectEnabled) {
						result += (categoryParam + promoTrackCode)
								+ ((promoShownCount < 10) ? "0" : "")
								+ promoShownCount;
						item.gameLink = result;
					}
					break;
				case 0 :
					++freemiumShownCount;
					if (redirectEnabled) {
						result += (categoryParam + freemiumTrackCode)
								+ ((freemiumShownCount < 10) ? "0" : "")
								+ freemiumShownCount;
						item.gameLink = result;
					}
					break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * True only when the screen point lies strictly inside v's on-screen box, edges excluded.
	 * Example: a view at (10,20) sized 100x50 holds (50,30) but not (10,30) or (110,30).
	 */
	public static boolean containsPoint(float x, float y, View v) {
		int[] vloc = new int[2];
		v.getLocationOnScreen(vloc);
	
		return (vloc[0] + v.getWidth() > x) && (vloc[1] + v.getHeight() > y)
				&& (vloc[0] < x) && (vloc[1] < y);
	}
	
	/**
	 * Returns the trimmed text after the first colon of the first line in the raw "content"
	 * resource that contains sectionName. A line with no colon past position 0 is returned whole
	 * and untrimmed. With no context, or when the section is absent and reading reaches the end of
	 * the stream, the exception path yields "".
	 */
	private static final String readContentValue(String sectionName) {
		String output;
		InputStream in_s = null;
			
		try {
			if (context != null) {
				int fileId = context.getResources().getIdentifier(CONTENT_FILE_NAME, "raw", context.getPackageName());
				in_s = context.getResources().openRawResource(fileId);
				BufferedReader breader = new BufferedReader(new InputStreamReader(in_s, Charset.forName("UTF-8")));
				
				do {
					output = breader.readLine();
					if (output.indexOf(sectionName) >= 0) {
						break;
					}
				} while (output != null);
					
				int separatorIndex = output.indexOf(":");
						
				if (separatorIndex > 0) {
					++separatorIndex;
					output = output.substring(separatorIndex).trim();
				}

				if (output == null) {
					output = "";
				}
						
				in_s.close();
				breader.close();
			} else {
				output = "";
			}
		} catch (Exception e) {
			output = "";
		} finally {
			// Also on the exception paths, such as a missing section.
			try {
				if (in_s != null) {
					in_s.close();
				}
			} catch (IOException e) {}
		}
	
		return output;
	}
	
	/**
	 * Requires launch to have filled languages and languageIndex to be in range; the initial empty
	 * array throws here.
	 */
	public static boolean isCurrentLanguage(String languageCode) {
		return languages[languageIndex].equals(languageCode);
	}
	
	/**
	 * Reads a whole block from a fresh stream of the data file. The file starts with a 2-byte
	 * count N and N 4-byte offsets, so block data begins at N*4+2+dataOffsets[index]. Example: N=7
	 * with offsets 100 and 350 gives a 250-byte block at file position 130. A short read leaves
	 * the tail of the array zeroed.
	 */
	private static byte[] readDataBlock(int index) {
		InputStream stream;
		byte[] result = null;
		int offset, bytesRead;
		
		// dataEntryCount is 0 after releaseData, so every index is rejected until readDataHeader
		// runs again; the last index is never a block.
		if (index < 0 || index >= dataEntryCount - 1) {
			return null;
		}

		int blockSize = dataOffsets[index + 1] - dataOffsets[index];

		if (blockSize == 0) {
			return null;
		}

		offset = dataEntryCount * 4 + 2 + dataOffsets[index];
		
		try {
			stream = assets.open(dataFileName);
			stream.skip(offset);

			result = new byte[blockSize];
			bytesRead = result.length;

			while (bytesRead > 0) {
				int count = stream.read(result, result.length - bytesRead, bytesRead);
				if (count < 0) {
					break;
				}
				bytesRead -= count;
			}

			stream.close();
		} catch (Exception ex) {}

		return result;
	}
	
	/**
	 * Loads one resource group into static fields, and DATA_HEADER must have run since launch to
	 * restore the offset table. Sections holding several records call readDataBlock repeatedly:
	 * each call returns the same block, while the shared dataPos cursor moves on to the next
	 * record.
	 */
	public static void loadResources(final int resourceType) {
		InputStream stream;
		Bitmap[] tmpBitmaps;
		byte[] rawBytes;
		ArrayList list;

		dataPos = 0;

		switch (resourceType) {
			case DATA_HEADER:
				readDataHeader();
				break;
			case DATA_STRINGS:
				rawBytes = readDataBlock(resourceType);
				
				// skip the text blocks of the preceding languages
				for(int i=0;i<languageIndex;i++)
				{
						int length = readShort(rawBytes);
						dataPos += length;
				}
				// Within the current language's data: a skipped short, then the byte length of all
				// its texts, followed by those bytes.
				readShort(rawBytes);
				int textByteLength = readShort(rawBytes);
				//准备byte去放string,offset之用
				texts = new String[textByteLength];
				byte[] textsBytes=new byte[textByteLength];
				System.arraycopy(rawBytes, dataPos, textsBytes, 0, textByteLength);
				dataPos+=textByteLength;
				readShort(rawBytes);
				
				// 读取offset
				int offsetLength = (rawBytes[dataPos++] & 0xFF)
						| ((rawBytes[dataPos++] & 0xFF) << 8);
				// Holds offsetLength - 1 end offsets read from the data, and the final slot is set
				// to the total byte length so the last text ends at the end of the bytes. Example:
				// a total of 10 with stored ends 3 and 7 gives texts over bytes 0-3, 3-7 and 7-10.
				textOffsets = new short[offsetLength];
				for (int j=0;j<offsetLength-1;j++)
				{
					textOffsets[j]=(short) (((rawBytes[dataPos++] & 0xFF)+ ((rawBytes[dataPos++] & 0xFF) << 8)));
				}
				textOffsets[offsetLength-1]=(short) textByteLength;
				for(int k=0;k<offsetLength;k++)
				{
					int begin=0;
					int textLength=0;
					if (k==0){
						begin=0;
					}else{
						begin=textOffsets[k-1]&0xFFFF;
					}
					textLength=(textOffsets[k]&0xFFFF)-begin;
					// Zero-length texts are skipped and get no string.
					if(textLength!=0){
					try {
						// With the banner flag set, the bytes decode as standard UTF-8 and keep
						// their case. Otherwise the loop below decodes 1- to 3-byte sequences by
						// hand and upper-cases the result.
						if (IGPConfig.showBanner) {
							texts[k] = new String(textsBytes, begin, textLength,"UTF-8");
						} else {
							StringBuffer intermediate = new StringBuffer(2 + textLength / 2);
							for (int l = begin; l < begin+textLength;) {
								if ((textsBytes[l] & 0x80) == 0) {
									final char c = (char) (textsBytes[l++] & 0xFF);
									intermediate.append(c);
												 
								} else if ((textsBytes[l] & 0xE0) == 0xC0) {
									if (l + 1 >= begin+textLength || (textsBytes[l + 1] & 0xC0) != 0x80) {
										throw new Exception();
									}
									final char c = (char) (((textsBytes[l++] & 0x1F) << 6) | (textsBytes[l++] & 0x3F));
									intermediate.append(c);
								} else if ((textsBytes[l] & 0xF0) == 0xE0) {
									if (l + 2 >= begin+textLength || (textsBytes[l + 1] & 0xC0) != 0x80
											|| (textsBytes[l + 2] & 0xC0) != 0x80) {
										throw new Exception();
									}
									final char c = (char) (((textsBytes[l++] & 0x0F) << 12) | ((textsBytes[l++] & 0x3F) << 6) | (textsBytes[l++] & 0x3F));
									intermediate.append(c);
										 
								} else {
									throw new Exception();
								}
								// Written after every character, so when a later byte throws, the
								// text keeps the upper-cased prefix decoded up to that point.
								texts[k] =  intermediate.toString().toUpperCase();
							}
						}

					} catch (Exception ex) {}
					}
				}
				break;
			case DATA_HEADER_BITMAPS:
				// Both counts come from header fields parsed in launch. Index 0 becomes the list
				// header and index 1 the welcome background, so at least two header images are
				// expected.
				tmpBitmaps = new Bitmap[headerBitmapCount];
				
				for(int i = 0; i < headerBitmapCount; i++) { 
					tmpBitmaps[i] = readBitmap(readDataBlock(resourceType));
				}
				
				headerBitmap = tmpBitmaps[0];
				welcomeBackground = tmpBitmaps[1];
				
				tmpBitmaps = new Bitmap[iconBitmapCount];				
				for(int i = 0; i < iconBitmapCount; i++) { tmpBitmaps[i] = readBitmap(readDataBlock(resourceType)); }

				// Icons are grouped in per-language sets. Trace with 2 languages: welcome mode
				// uses icon 0+lang, play-now text 4+lang, background 6 and logo 7; a welcome page
				// without welcome mode uses icon 2+lang, background 8 and logo 9; with no welcome
				// page it uses icon 0+lang, background 2 and logo 3.
				int baseIndex = 0;
				if (hasWelcomePage && !welcomeMode) {
					baseIndex += languages.length;
				}
				
				moreGameIcon = tmpBitmaps[baseIndex+languageIndex];
				int textIndex = baseIndex + languages.length;
				
				if (hasWelcomePage && welcomeMode) {
					textIndex += languages.length;
				}
				
				if (hasWelcomePage) {
					if (welcomeMode) {
						playNowTextBitmap = tmpBitmaps[textIndex+languageIndex];
					}
					textIndex += languages.length;
				}
				
				if (hasWelcomePage && !welcomeMode) {
					textIndex+=2;
				}
				
				moreGameBackground = tmpBitmaps[textIndex];
				moreGameLogo = tmpBitmaps[textIndex+1];
				break;
				
			case DATA_PROMO_ICONS :
				if (promoNames == null) { return; }

				// Block layout: one icon per promo name, then maxPromoIconCount group icons, then
				// maxPromoItemCount item bitmaps, all read in sequence from the cursor.
				for (int i = 0; i < promoNames.length; i++) {
					Bitmap icon;
					rawBytes = readDataBlock(resourceType);
					// A header screen size of "720x432" switches every bitmap in this block to
					// 4-byte length prefixes, read by readLargeBitmap.
					if(screenSize.equals("720x432"))
						icon = readLargeBitmap(rawBytes);
					else
					icon = readBitmap(rawBytes);
					
					// itemIcons, groupIcons and groupItemIcons are created in the
					// DATA_WELCOME_IMAGES case, so that case must run before either icon group.
					itemIcons.add(icon);
				}
				
				tmpBitmaps = new Bitmap[maxPromoIconCount];
				Bitmap[] tmpItemBitmaps = new Bitmap[maxPromoItemCount];

				for (int i = 0; i < maxPromoIconCount; i++) {
					if(screenSize.equals("720x432"))
                        tmpBitmaps[i] = readLargeBitmap(readDataBlock(resourceType));
					else
					tmpBitmaps[i] = readBitmap(readDataBlock(resourceType));
				}
				for (int i = 0; i < maxPromoItemCount; i++) {
					if(screenSize.equals("720x432"))
					tmpItemBitmaps[i] = readLargeBitmap(readDataBlock(resourceType));
					else
					tmpItemBitmaps[i] = readBitmap(readDataBlock(resourceType));
				}

				// Picks the current language's group icon and item bitmaps through the index
				// tables from launch; entries with equal indexes share one bitmap.
				for (int i = 0; i < promoCount; i++) {
					Bitmap groupIcon = tmpBitmaps[promoIconIndexes[i][languageIndex]];
					groupIcons.add(groupIcon);
					
					list = new ArrayList();
					for (int j = 0; j < promoItemCounts[i]; j++) {
						list.add(tmpItemBitmaps[promoItemIndexes[i][languageIndex][j]]);
					}
					groupItemIcons.add(list);
				}
				break;
			case DATA_FREEMIUM_ICONS :
				if (freemiumNames == null) { return; }

				// Follows the same layout and rules as the promo icons, read from its own block.
				for (int i = 0; i < freemiumNames.length; i++) {
					Bitmap icon;	
					rawBytes = readDataBlock(resourceType);
					
					if(screenSize.equals("720x432"))
						icon = readLargeBitmap(rawBytes);
					else
					icon = readBitmap(rawBytes);
					
					itemIcons.add(icon);
				}
				
				tmpBitmaps = new Bitmap[maxFreemiumIconCount];
				tmpItemBitmaps = new Bitmap[maxFreemiumItemCount];

				for (int i = 0; i < maxFreemiumIconCount; i++) {
					if(screenSize.equals("720x432"))
                        tmpBitmaps[i] = readLargeBitmap(readDataBlock(resourceType));
					else
					tmpBitmaps[i] = readBitmap(readDataBlock(resourceType));
				}				
				for (int i = 0; i < maxFreemiumItemCount; i++) {
					if(screenSize.equals("720x432"))
					tmpItemBitmaps[i] = readLargeBitmap(readDataBlock(resourceType));
					else
					tmpItemBitmaps[i] = readBitmap(readDataBlock(resourceType));
				}
				
				for (int i = 0; i < freemiumCount; i++) {
					Bitmap groupIcon = tmpBitmaps[freemiumIconIndexes[i][languageIndex]];
					groupIcons.add(groupIcon);
					
					list = new ArrayList();
					for (int j = 0; j < freemiumItemCounts[i]; j++) {
						list.add(tmpItemBitmaps[freemiumItemIndexes[i][languageIndex][j]]);
					}
					groupItemIcons.add(list);
				}
				break;
			case DATA_RELEASE:
				releaseData();
				break;
			case DATA_WELCOME_IMAGES:
				// Fresh lists replace the old ones, so running this case again drops any icons
				// loaded before.
				groupIcons = new ArrayList();
				itemIcons = new ArrayList();
				groupItemIcons = new ArrayList();
				
				if (welcomeMode) {
					// The per-language logo is named welcome_logo_ plus the language code; when
					// that asset can't be opened, the EN one is used instead.
					String fileName = WELCOME_LOGO_NAME+languages[languageIndex]+".png";
					stream = null;
					
					try { 
						stream = assets.open(WELCOME_IMAGE_FILENAME); 
					} catch(IOException e){}
					
					try {
						welcomeBitmap = BitmapFactory.decodeStream(stream);
					} finally {
						try {
							if(stream != null) {
								stream.close();
								stream = null;
							}
						} catch(IOException e){}
					}
					
					stream = null;
					
					try { 
						stream = assets.open(fileName); 
					} catch(IOException e){}
					
					try {
						if(stream != null) {
							welcomeLogoBitmap = BitmapFactory.decodeStream(stream);
						} else {
							stream = assets.open(WELCOME_LOGO_NAME.concat("EN.png"));
							if(stream != null) {
								welcomeLogoBitmap = BitmapFactory.decodeStream(stream);
							}
						}
					} catch(IOException e){}
					finally {
						try {
							if(stream != null) {
								stream.close();
								stream = null;
							}
						} catch(IOException e){}				
					}
				}
				
				break;
		}

	}
	
	/**
	 * Extracts zoneKey's value from input, a list of key=value pairs split by fieldSeparator, and
	 * puts it in place of the placeholder in templateText. Empty, 0 and NO give ""; DEL, or any
	 * other value for key OP, is returned as it is. Example: input "A=g12;B=NO" with key A and
	 * template "t=XXXX&x" yields "t=g12&x", and key B yields "". A template without the
	 * placeholder is returned alone.
	 */
	private static String parseContentParam(final String input, final String zoneKey, final String templateText) {
		String result = "";
		String template;
		int startIndex, valueEnd;

		try {
			if (templateText == null || input == null || zoneKey == null) {
				result = "";
			} else {
				// A plain substring search, so the first occurrence of the key followed by "="
				// wins.
				startIndex = input.indexOf(zoneKey + "=");
				template = templateText.trim();

				if (startIndex < 0) {
					result = "";
				} else {
					if (template.length() <= 0) {
						result = "";
					} else {
						startIndex += zoneKey.length() + 1;
						valueEnd = input.indexOf(fieldSeparator, startIndex);
						if (valueEnd < 0) {
							valueEnd = input.length();
						}
						
						result = input.substring(startIndex, valueEnd).trim();
						if (result.length() == 0 || result.compareTo("0") == 0
								|| result.toUpperCase().compareTo("NO") == 0) {
							return "";
						}
						if (result.toUpperCase().compareTo("DEL") == 0
								|| zoneKey.compareTo("OP") == 0) {
							return result;
						}
						startIndex = template.indexOf(placeholder);
						
						if (startIndex >= 0) {
							result= template.substring(0, startIndex)+ result + template.substring(startIndex+ placeholder.length());
							return result;
						}
						result=template;
					}
				}
			}
		} catch (Exception ex) {
			result="";
		}

		return result;
	}

	/**
	 * Reopens the data file and reads its offset table into dataOffsets and dataEntryCount;
	 * returns false on any read failure.
	 */
	private static boolean readDataHeader() {
		InputStream stream;
		boolean succeeded = false;

		releaseData();
		
		try {
			stream = assets.open(dataFileName);
			// The count and the offsets are little-endian: the bytes 0x07 0x00 give 7 entries.
			dataEntryCount = (stream.read() & 0xFF);
			dataEntryCount += (stream.read() & 0xFF) << 8;
			dataOffsets = new int[dataEntryCount];

			for (int i = 0; i < dataEntryCount; i++) {
				dataOffsets[i] = (stream.read() & 0xFF);
				dataOffsets[i] += (stream.read() & 0xFF) << 8;
				dataOffsets[i] += (stream.read() & 0xFF) << 16;
				dataOffsets[i] += (stream.read() & 0xFF) << 24;
			}

			stream.close();
			succeeded = true;
		} catch (Exception ex) {
		}
		
		return succeeded;
	}

	/**
	 * Clears the table, so readDataBlock refuses every index until readDataHeader runs.
	 */
	private static void releaseData() {
		dataOffsets = null;
		dataCache = null;
		dataEntryCount = 0;
		System.gc();
	}

	/**
	 * Counts entries whose item is selected; entries must already be built.
	 */
	private static int countEnabledEntries() {
		int enabledCount = 0;
		
		for (int i = 0; i < entries.size(); i++) {
			if (((GameItem)entries.get(i)).selected) {
				enabledCount++;
			}
		}
		
		return enabledCount;
	}

	/**
	 * Reads the unsigned little-endian 16-bit value at dataPos and advances it by 2: bytes 0x34
	 * 0x12 give 0x1234, which is 4660. Reading past the end of the array throws.
	 */
	private static int readShort(final byte[] bytes) {
		return (bytes[dataPos++] & 0xFF)
		+ ((bytes[dataPos++] & 0xFF) << 8);
	}

	/**
	 * Null is rejected only when ISUSABLE_NOT_EMPTY is set. The checks ignore case and surrounding
	 * spaces: " del " fails under ISUSABLE_CHECK_NOT_DEL, and "0" and "no" both fail under
	 * ISUSABLE_CHECK_NOT_NO.
	 */
	private static boolean isUsable(final String input, final int modifiers) {
		String tmpInput;
		boolean usable = true;
		
		if (input == null) { 
			if ((modifiers & ISUSABLE_NOT_EMPTY) != 0) {
				usable = false;
			}
		} else { 
			tmpInput = input.trim(); 
			
			if ((((modifiers & ISUSABLE_NOT_EMPTY) != 0) && (tmpInput.length() == 0)) || (((modifiers & ISUSABLE_CHECK_NOT_DEL) != 0) && (tmpInput.toUpperCase().compareTo("DEL") == 0)) || (((modifiers & ISUSABLE_CHECK_NOT_NO) != 0) && ((tmpInput.toUpperCase().compareTo("NO") == 0) || (tmpInput.toUpperCase().compareTo("0") == 0)))) {
				usable = false;
			}
		}
		
		return usable;
	}

	/**
	 * Reads a short count and then that many length-prefixed strings, decoded with the platform
	 * default charset. A count of 0 gives null, not an empty array, so callers test for null.
	 */
	private static String[] readStringArray(final byte[] rawBytes) {
		String[] result;
		
		int count = readShort(rawBytes);
		
		if (count <= 0) {
			result = null;
		} else {
			result = new String[count];
			
			for (int i = 0; i < result.length; i++) {
				int stringLength =  readShort(rawBytes);
				result[i] = new String(rawBytes, dataPos, stringLength);
				dataPos += stringLength;
			}
		}
		
		return result;
	}
	
	/**
	 * An index below promoCount + freemiumCount gives that item's link, and any larger index gives
	 * the operator URL. When redirects are on, the current language is appended as languageParam
	 * plus its code, or replaces an existing one. Negative indexes return null.
	 */
	public static String getGameUrl(final int index) {
		String itemUrl = null;
		
		if (index < promoCount + freemiumCount) {
			if (index < 0 || index >= entries.size()) {
				itemUrl = null;				
			} else {
				itemUrl = ((GameItem)entries.get(index)).gameLink;				
			}
		} else {
			itemUrl = operatorUrl;
		}
		
		if (itemUrl != null && itemUrl.length() > 0 && redirectEnabled) {
			
			int langIndexInURL = itemUrl.indexOf(languageParam);

			if (langIndexInURL == -1) {
				itemUrl += languageParam + languages[languageIndex];
			} else {
				// The replacement assumes a two-letter code after the parameter: "a&lg=EN&b" with
				// language FR becomes "a&lg=FR&b".
				itemUrl = itemUrl.substring(0, langIndexInURL) + languageParam + languages[languageIndex] + itemUrl.substring(langIndexInURL + languageParam.length() + 2);
			}
		}
		
		return itemUrl;
	}
	
	/**
	 * An out-of-range index, or texts not yet loaded, gives "". For AR before Honeycomb, the text
	 * first goes through ArabicShaper.shapeArabic.
	 */
	public static String getLocalizedText(int index) {
		String result = "";
		if(texts != null && index >= 0 && index < texts.length) {
			if (isCurrentLanguage("AR") && !isHoneycomb())  result = ArabicShaper.shapeArabic("" + texts[index]);
			else result = "" + texts[index];
		}
		return result;
	}

	public static boolean isLargeScreen()
	{
		// True when the screen exceeds 480x854 on both sides in either orientation: 1280x720
		// qualifies, while 800x480 and 854x480 do not.
		if ((screenWidth > 480 && screenHeight > 854) || (screenWidth > 854 && screenHeight > 480))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Clears the loaded texts and bitmaps slot by slot. groupIcons and itemIcons become null,
	 * while groupItemIcons keeps its list with its slots emptied.
	 */
	public static void releaseImages() {
		int size = 0;
		int groupIndex = 0;

		texts = null;
		textOffsets = null;
		if (groupIcons != null) {
			size = groupIcons.size();
			for (int i = 0; i < size; i++) {
				groupIcons.set(i, null);
			}
			groupIcons = null;
		}

		if (itemIcons != null) {
			size = itemIcons.size();
			for (int i = 0; i < size; i++) {
				itemIcons.set(i, null);
			}
			itemIcons = null;
		}

		if (groupItemIcons != null) {
			for (Iterator itemIterator = groupItemIcons.iterator(); itemIterator.hasNext(); ) {
				ArrayList groupItems = (ArrayList)itemIterator.next();
	
				if(groupItems == null)
					continue;
				
				size = groupItems.size();
				for (int i = 0; i < size; i++) {
					groupItems.set(i, null);
				}
				groupItemIcons.set(groupIndex++, null);
			}
		}
		
		headerBitmap = 
		welcomeBackground = welcomeBitmap = 
		moreGameBackground = moreGameLogo = moreGameIcon = playNowTextBitmap =
		welcomeLogoBitmap = null;
	}
	
	/**
	 * The font asset is loaded only while the current language is AR and nothing is cached yet.
	 * Other languages get whatever is cached, which launch resets to null. A failed load leaves
	 * null, so the next call tries again.
	 */
	public static Typeface getTypeface() {
		if(isCurrentLanguage("AR") && typeface == null) {
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), TYPEFACE_NAME);
			} catch (Exception ex) {
				typeface = null;
			}
		}

		return typeface;
	}

	public static boolean isActive() { 
		return active; 
	}
	
	 public static boolean isHoneycomb() {
	        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	    }
	 
	/**
	 * Works like readBitmap but with a 4-byte little-endian length, which allows lengths beyond
	 * 65535. Exceptions are not caught here and reach the caller of loadResources.
	 */
	private static Bitmap readLargeBitmap(byte[] rawBytes){
		 Bitmap tmpBitmap = null;
		 int length =((rawBytes[dataPos++] & 0xFF)) + 
				 ((rawBytes[dataPos++] & 0xFF) << 8) +
				 ((rawBytes[dataPos++] & 0xFF) << 16) +
				 ((rawBytes[dataPos++] & 0xFF) << 24);
		 byte[] bitmapData = new byte[length];
		 System.arraycopy(rawBytes, dataPos, bitmapData, 0, bitmapData.length);
		 dataPos += bitmapData.length;
		 tmpBitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
		 
		return tmpBitmap;
	}
	
	/**
	 * Reads a 2-byte length, decodes that many bytes with BitmapFactory and moves the cursor past
	 * them; any failure yields null.
	 */
	private static Bitmap readBitmap(byte[] rawBytes) {
		Bitmap tmpBitmap = null;
		
		try {
			int length = readShort(rawBytes);

			byte[] bitmapData = new byte[length];
			System.arraycopy(rawBytes, dataPos, bitmapData, 0, bitmapData.length);
			dataPos += bitmapData.length;
			tmpBitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
		} catch (Exception ex) {}
		
		return tmpBitmap;
	}

	/**
	 * With promos, the SMS state is reset and SMS.launchGameActivity is called with this activity
	 * before finish. The images are released and active and closed are updated in either case.
	 */
	public final void close() {
		if (promoCount > 0) {
			SMS.resetSmsState();
		}
		releaseImages();

		active = false;
		closed=true;

		if (promoCount > 0) {
			SMS.launchGameActivity(this);
		}
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 112 for request 110 closes the list and ends the whole process with
		// System.exit.
		if (requestCode == 110) {
			if (resultCode == 112) {
				close();
				System.exit(0);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Chooses the layout for isPortrait and locks that orientation. It then shows either the
	 * welcome page or the more-game panel, fills the image views from the static bitmaps and sizes
	 * the panels. Bitmaps still null leave their views unset.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (promoCount > 0) {
			SMS.setCurrentActivity(this);
		}
		
		// Layout will be different according to the device orientation
		if (isPortrait)
			setContentView(R.layout.wdigp_portrait);
		else
			setContentView(R.layout.wdigp_landscape);

		
		
		this.setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// density converts the dp figures used in the sizing below into pixels.
		density = getResources().getDisplayMetrics().density;
		listCreated = false;
		if (promoCount > 0) {
			SMS.loadConfigStrings();
		}

		closeButton = (Button) findViewById(R.id.wigp_btn_main_close);
		closeButton.setOnTouchListener(touchListener);
		
		if(welcomeMode)
			closeButton.setVisibility(View.GONE);
		else
			closeButton.setVisibility(View.VISIBLE);

		playNowButton = (Button) findViewById(R.id.wigp_img_play_now);
		playNowButton.setOnTouchListener(touchListener);
				
		welcomeMaskView = (ImageView) findViewById(R.id.wigp_img_welcome_mask);
		playNowTextView = (ImageView) findViewById(R.id.wigp_img_text_play_now);

		welcomePage = (LinearLayout) findViewById(R.id.wigp_layout_welcome_page);
		welcomeMoreGameLayout = (LinearLayout) findViewById(R.id.wigp_layout_welcome_more_game);
		moreGameLayout = (LinearLayout) findViewById(R.id.wigp_layout_more_game);
		
		welcomeSplashLayout = (RelativeLayout) findViewById(R.id.wigp_layout_welcome_splash);
		playNowLayout = (RelativeLayout) findViewById(R.id.wigp_layout_playnow);
		
		// Welcome mode uses the welcome page and its own image views, otherwise the plain
		// more-game views; both branches set moreGameBackgroundView, which gets the touch listener
		// right after.
		if (welcomeMode) {
			welcomePage.setVisibility(View.VISIBLE);
			welcomeMoreGameLayout.setVisibility(View.VISIBLE);
			moreGameLayout.setVisibility(View.GONE);
			moreGameBackgroundView  = (ImageView) findViewById(R.id.wigp_img_more_game_background_wigp);
			moreGameView = (ImageView) findViewById(R.id.wigp_img_more_game_wigp);
			
			welcomeView = (ImageView) findViewById(R.id.wigp_img_welcome);
            welcomeLogoView = (ImageView) findViewById(R.id.wigp_img_welcome_logo);
			
			welcomePage.setOnTouchListener(touchListener);
		} else {
			welcomePage.setVisibility(View.GONE);
			welcomeMoreGameLayout.setVisibility(View.GONE);
			moreGameLayout.setVisibility(View.VISIBLE);
			moreGameBackgroundView  = (ImageView) findViewById(R.id.wigp_img_more_game_background);
			moreGameView = (ImageView) findViewById(R.id.wigp_img_more_game);
		}
		moreGameBackgroundView.setOnTouchListener(touchListener);

		moreGameContainer = (LinearLayout) findViewById(R.id.wigp_moregame_layout);
		listLayout = (LinearLayout) findViewById(R.id.wigp_list_layout);
		
		if (welcomeBackground != null && welcomeMaskView != null) {
			welcomeMaskView.setImageBitmap(welcomeBackground);
		}
		
		if (moreGameIcon != null && moreGameView != null) {
			moreGameView.setImageBitmap(moreGameIcon);
		}
		
		if (playNowTextBitmap != null && playNowTextView != null) {
			playNowTextView.setImageBitmap(playNowTextBitmap);
		}
		
		if (welcomeBitmap != null && welcomeView != null) {
			welcomeView.setImageBitmap(welcomeBitmap);
		}
		
		if (welcomeLogoBitmap != null && welcomeLogoView != null) {
			welcomeLogoView.setImageBitmap(welcomeLogoBitmap);
				}
		
		if (moreGameBackground != null && moreGameBackgroundView != null) {
			moreGameBackgroundView.setImageBitmap(moreGameBackground);
	   	}
	
		// Large screens get fixed sizes and margins. Otherwise, sizes derive from the header
		// bitmap, and with no header bitmap nothing is resized.
		if (isLargeScreen()) {
			LayoutParams layoutParams;
			
			layoutParams = (LayoutParams) moreGameContainer.getLayoutParams();
			if (layoutParams != null) {
				if (!isPortrait) {
					layoutParams.weight = 0.35f;
					
					if (welcomeMode) {
						layoutParams.setMargins(0, 0, 0, 0);
					} else {
						int margin = 40;
						layoutParams.setMargins(margin, margin, margin, margin);
					}
				}
			}
			
			layoutParams = (LayoutParams) listLayout.getLayoutParams();
			if (layoutParams != null) {	
				if (!isPortrait) {
					layoutParams.setMargins(7, 0, 7, 0);
				}
			}
			
			if (welcomeMode) {
				layoutParams = (LayoutParams) welcomePage.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.height =450;
					layoutParams.width =400;
					}
				
				RelativeLayout.LayoutParams welcomeImageParams = (RelativeLayout.LayoutParams) welcomeView.getLayoutParams();
				if (welcomeImageParams != null) {
					welcomeImageParams.height =158;
					welcomeImageParams.width =145; 
					}
				RelativeLayout.LayoutParams welcomeLogoParams = (RelativeLayout.LayoutParams) welcomeLogoView.getLayoutParams();
				if (welcomeLogoParams != null) {
					welcomeLogoParams.height =158;
					welcomeLogoParams.width =145; 
					}
				
				if (playNowTextBitmap != null) {
					layoutParams = (LayoutParams) playNowTextView.getLayoutParams();
					if (layoutParams != null) {
						layoutParams.height = (int) (playNowTextBitmap.getHeight() * density);
						layoutParams.width = (int) (playNowTextBitmap.getWidth() * density);
					}
				}
												
				RelativeLayout.LayoutParams rlLayoutParams = (RelativeLayout.LayoutParams) moreGameBackgroundView.getLayoutParams();
				if (rlLayoutParams != null) {
					rlLayoutParams.height = 230;
					rlLayoutParams.width = 230; 
				}
				
				rlLayoutParams = (RelativeLayout.LayoutParams) moreGameView.getLayoutParams();
				if (rlLayoutParams != null) {
					rlLayoutParams.height = 230;
					rlLayoutParams.width = 230; 
				}
			}
		} else if (headerBitmap != null) {
			LayoutParams layoutParams;
			
			layoutParams = (LayoutParams) moreGameContainer.getLayoutParams();
			if (layoutParams != null) {
				if (isPortrait) {
					// Leaves room for a three-row list plus spacing. Example: screenHeight 800,
					// header height 60 and density 1.5, outside welcome mode, give 800 - 180 - 54
					// = 566 pixels.
					layoutParams.height = screenHeight - headerBitmap.getHeight() * 3;
					
					if (welcomeMode) {
						layoutParams.height -= 45 * density;
					} else {
						layoutParams.height -= 36 * density;
					}
					
					if (welcomeMode) {
						layoutParams.bottomMargin = (int) (15 * density);
					}
				} else {
					// In landscape, the panel takes the width left beside the header-wide list,
					// less 12 pixels.
					layoutParams.width = screenWidth - headerBitmap.getWidth() - 12;
				}
				moreGameContainer.setLayoutParams(layoutParams);
			}

			layoutParams = (LayoutParams) listLayout.getLayoutParams();
			if (layoutParams != null) {
				if (isPortrait) {
					// Three header heights plus 12 pixels: a 60-pixel header gives 192, which
					// onWindowFocusChanged divides by 3 to get the row height.
					layoutParams.height = headerBitmap.getHeight() * 3 + 12;
					
					if (welcomeMode) {
						layoutParams.topMargin = (int) (15 * density);
					}		
				} else {
					layoutParams.width = headerBitmap.getWidth();
				}
				
				listLayout.setLayoutParams(layoutParams);
			}
			
			if (welcomeMode && welcomeBitmap != null) {
				layoutParams = (LayoutParams) welcomePage.getLayoutParams();
				
				if (layoutParams != null) {
					if (isPortrait) {
						layoutParams.height = welcomeBackground.getHeight();
						layoutParams.width = welcomeBackground.getWidth();
					} else {
						layoutParams.height = welcomeBackground.getHeight();
						layoutParams.width = welcomeBackground.getWidth();
					}
		
					welcomePage.setLayoutParams(layoutParams);
				}
				
				layoutParams = (LayoutParams) welcomeSplashLayout.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.height = 163;
					layoutParams.width =155; 
					}
				
				layoutParams = (LayoutParams) playNowLayout.getLayoutParams();
				
				if (layoutParams != null) {
					// The play-now area fills what remains below the 158-pixel splash image and a
					// 5-pixel gap.
					layoutParams.height = welcomeBackground.getHeight() - 158 - 5;
					layoutParams.width = welcomeBitmap.getWidth() + 10;
				}
			}
		}

		// UserAgentLoader is posted to the UI thread with this activity. readyToShow is reset so
		// that back presses are ignored until the window gains focus.
		runOnUiThread(new UserAgentLoader(this, this));
		readyToShow = false;
	}
	
	/**
	 * Back is swallowed until onWindowFocusChanged sets readyToShow; after that it closes the
	 * activity and still passes the event on.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (readyToShow == false) {
				return true;
			}
			active = false;
			
			close();
			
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

	/**
	 * Closes at once when there are no entries. The adapter is built only on the first focus after
	 * each onCreate, because onCreate resets listCreated; each row gets a third of the list
	 * height, which is the measured ListView height on large screens and otherwise the layout
	 * height set in onCreate.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (entries == null || entries.size() == 0) {
			close();
		} else {
			if(!listCreated) { 
				listCreated = true;
				
				gameListView = (ListView) findViewById(R.id.igp_listview_games);
	            
				if(isLargeScreen()) {
					listAdapter = new GameListAdapter(this, android.R.layout.simple_list_item_1, entries, gameListView, gameListView.getHeight()/3);
	            } else {
					listAdapter = new GameListAdapter(this, android.R.layout.simple_list_item_1, entries, gameListView, listLayout.getLayoutParams().height/3);
				} 
				
				if(gameListView != null) {
	               
					gameListView.setDivider(null);
					
					if(listAdapter != null) {   
						  gameListView.setAdapter(listAdapter);  
					}
				}
			}
			
			readyToShow = true;
		}
	}
}
