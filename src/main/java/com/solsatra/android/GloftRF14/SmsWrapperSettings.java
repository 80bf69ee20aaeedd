/*
 * Gathers the SMS payment helpers: preference reads and writes in the private
 * "SMSWrapperPreferences" store, the unlock-code and server-number checks, parsing of the profile
 * XML into an SmsProfile, file and asset reading, and encoding of typed fields into a bit string.
 * Every preference, asset and Wi-Fi method goes through the static context, so setContext must be
 * called before any of them. Profile parsing also increments counters in SmsLayoutModel and SMS.
 * It sets englishOnly, which changes how later language entries are keyed.
 */
package com.solsatra.android.GloftRF14;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.security.SecureRandom;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class SmsWrapperSettings {
    /**
     * Once set by a profile with id "128", it stays true for the rest of the process and forces
     * every later language key to "EN".
     */
    private static boolean englishOnly = false;
	public static String statusText = "";
	public static String buyGamePrefKey = "PREFERENCES_BUY_GAME";
	public static String lastBillType = "";
    public static String billTypeGamePrefKey = "PREFERENCES_BILL_TYPE_GAME";
    private static Context context = null;
    /**
     * Does nothing; values passed here by callers such as SmsRequestSender have no effect.
     */
    public final static void ignore(Object o) {

    }

    public final static void debugLog() {

    }
	
	/**
	 * Bit widths of the last variable-length IMEI and MEID fields built by encodeBinaryField; both
	 * MEID variants share meidVrBits.
	 */
	private static int imeiVrBits 	= 0;
    private static int meidVrBits 	= 0;
	
    /**
     * Converts each element with toString(); null entries stay null in the result, and a null
     * array throws.
     */
    public static String[] toStringArray(Object[] obj) {
        String[] m = new String[obj.length];
        
        for(int i=0; i<m.length;i++) {
            if(obj[i] != null){
                m[i] = obj[i].toString();
            }
        }
        return m;
    }   	
    
	/** 
     * Get the value of a named preference if it exists.
     */
    public static String getStringPreference(String prefName) {
        // Mode 0 is Context.MODE_PRIVATE; a missing key yields "" rather than null.
        SharedPreferences settings = context.getSharedPreferences("SMSWrapperPreferences", 0);       
        String preference = settings.getString(prefName, "");
        
        return preference;
    }
    /**
     * 
     * @param pref_key
     * @return unique number from shared preferences or a new one if it doesn't exist
     */
    public static int getUniqueNumber(String pref_key)
    {
    	// Only the unique-number key gets a random default between 1111 and 9999, and any other
    	// key defaults to -1; the random default is returned but not stored here.
    	if(pref_key == "PREFERENCES_UNIQUE_NUMBER")
    			return SmsWrapperSettings.getIntPreference(pref_key,SmsWrapperSettings.randomUniqueNumber(1111, 9999));
    	return SmsWrapperSettings.getIntPreference(pref_key,-1);
    }
   
    /** 
     * Check if a specific preference is set to true in the DB.
     */
    public static boolean isSet(String prefName) {
        return getBooleanPreference(prefName);
    }

    public static boolean getBooleanPreference(String prefName) {
        SharedPreferences settings = context.getSharedPreferences("SMSWrapperPreferences", 0);
        boolean preference = settings.getBoolean(prefName, false);
        return preference;
    }
	
	
	/**
	 * @param severNumber
	 * @return check the server number
	 */
    public static boolean validateServerNumber(String severNumber) {
        
    	String serverNumber = severNumber;  
        boolean isVerified = false;  

        // The number must be non-empty because its first character is read; one leading "+" is
        // stripped, so "+4412" matches a stored "4412".
        if(serverNumber.substring(0, 1).equals("+"))
      	  serverNumber = serverNumber.substring(1);

        String storedServerNumber = SmsWrapperSettings.getStringPreference("PREFERENCES_SEVER_NUMBER");
        String svrNumber = "***** validateServer: severNumber: "+serverNumber;
        String storrNumber = "***** PREFERENCES_SEVER_NUMBER: "+storedServerNumber;

        // Exact string match against the stored "PREFERENCES_SEVER_NUMBER" value, which reads as
        // "" when nothing has been saved.
        isVerified = serverNumber.equals(storedServerNumber);  
        
        return  isVerified;
    }
    
    /**
     * validate the unlock code
     * @param msg
     * @return
     */
    public static boolean validateUnlockCode(String msg) {

    	boolean isValid = false;
    	String message = msg;
    	String msgx = "***** validateUnlockCode : message: "+message;

        // the expected code is the stored unique number xor a fixed factor
        String codeString = Integer.toString(SmsWrapperSettings.getUniqueNumber("PREFERENCES_UNIQUE_NUMBER")^0xd0a4);

        int getStartCodeIndex = -1;
        
        try { 
        	// The message is valid when it contains the expected code anywhere. For a stored
        	// number 1234 the code is 1234 ^ 0xd0a4 = 54390, so "CODE 54390 OK" passes. A null or
        	// shorter message fails.
        	if (message != null && message.length()>= codeString.length()) {

        		getStartCodeIndex = message.indexOf(codeString, 0);
            }

            // Any index that was found already lies inside the message, so this reduces to a
            // found-or-not check.
            if ((getStartCodeIndex>=0) && (getStartCodeIndex<message.length())) {
                isValid = true;
            }
        }catch (Exception e) {
        	return isValid;
        }    
        String code = "***** validateUnlockCode : message: "+codeString;
        String val = "***** validateUnlockCode : isValid: "+isValid;
        String getStart = "***** validateUnlockCode : getStartCodeIndex: "+getStartCodeIndex;

        return isValid;
    }
	
	/**
	 * 
	 * @param filePath - full path to the file
	 * @return - the file as string, or null if it cannot be read
	 */
	public static String readFileAsString(String filePath)
	{
        // Reads the whole file with one read() into a buffer sized by File.length() and decodes it
        // with the platform charset; any failure, such as a missing file, returns null.
        String result = null;
		try {
			        File f = new File(filePath);
			        byte[] buffer = new byte[(int) f.length()];
			        FileInputStream fis = new FileInputStream(f);
			        try {
			            fis.read(buffer);
			        } finally {
			            fis.close();
			        }
			        result = new String(buffer);
		      } catch (Exception e) {
		       
		      } 

	      return result;
	}
	
	public static SmsProfile parseProfiles(String input) {
        Document document = null;
		SmsProfile profile = null;
		String msgx2 = "input: "+input;

		// A null input skips parsing and returns null.
		if (input != null) {
	        InputStream inputStream = new ByteArrayInputStream(input.getBytes());
	        try {
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				document = db.parse(inputStream);
				
				document.getDocumentElement().normalize();
	
				NodeList listOfProfiles = document.getElementsByTagName("profile"); 
	
				// Each "profile" element builds a new SmsProfile, so only the last one in the
				// document is returned; earlier ones are filled and then dropped.
				for (int i = 0; i < listOfProfiles.getLength(); i++) {
	
					Node profileNode = listOfProfiles.item(i);
					
					Element element = (Element) listOfProfiles.item(i);
					
					profile = new SmsProfile(element.getAttribute("id"));
                    if (element.getAttribute("id").equals("128")) {
                        englishOnly = true;
                    }
                    
					
					if (profileNode.getNodeType() == Node.ELEMENT_NODE) {

						SmsWrapperSettings.parseProfileChild(profile, profileNode);
						
					}
				} 			
	
	        } catch (ParserConfigurationException e) { 
	
				// Parse errors are printed, and the method returns whatever profile was built so
				// far, which is null when the failure came before the first profile.
				e.printStackTrace();
	
			} catch (SAXException e) {
	
				e.printStackTrace();
	
			} catch (IOException e) {
	
				e.printStackTrace();
	
			}
		}
		
		return profile;
	}
	
	/**
	 * @param profile - profile object 
	 * @param profileNode - xml node
	 */
	private static void parseProfileChild(SmsProfile profile, Node profileNode) {

		// Only element children are read and unknown names are ignored; each child sits in its own
		// try, so a malformed entry leaves its property unset without stopping the rest.
		NodeList list = profileNode.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = (Node) list.item(i);
			short type = node.getNodeType();
	
			try {
				if (type == Node.ELEMENT_NODE) {
					
					node.getNodeName();
					
					if (node.getNodeName().equals("country")) 
					{
						node.getFirstChild().getNodeValue();
						
						// format: Name(DIAL:ISO[:GMW:MCCS])
						String val = node.getFirstChild().getNodeValue();
						
						String countryName = null;
						String dialingCode = null;
						String countryIsoCode = null;
						String mccCodes = null;
						String gmw = null;
			
						int partStart = 0;
						
						// For "France(33:FR)" the name is the text before "(" ("France"), the
						// dialing code runs to the first ":" ("33"), and the ISO code is always
						// the next two characters ("FR").
						int openParenthesisIndex = val.indexOf('(');
						if (openParenthesisIndex != -1) {
						
							partStart = val.indexOf(':', openParenthesisIndex);
							countryName = val.substring(0, openParenthesisIndex);
							dialingCode = val.substring(openParenthesisIndex + 1, partStart);
							countryIsoCode = val.substring(partStart + 1, partStart + 3);
							partStart = val.indexOf(':', partStart + 1) + 1;
							
							int partEnd = val.indexOf(':', partStart);
							if (partEnd != -1) {
								gmw = val.substring(partStart, partEnd);
								mccCodes = val.substring(partEnd + 1, val.indexOf(')', partEnd + 1));
							}
						}
						else
						{
							// Text without "(" is taken whole as the country name, and the other
							// four values stay null.
							countryName = val;
						}
						
						// Stored as five values at property 2, in the order name, dialing code,
						// ISO code, GMW, MCC codes.
						profile.setProperties(2, new String[] {countryName, dialingCode, countryIsoCode, gmw, mccCodes});
						
						// Counters rise only for these exact country strings, so a longer form
						// such as "Turkey(90:TR:...)" is not counted.
						if(val.equals("Turkey(90:TR)")) SmsLayoutModel.turkeyProfileCount++;
						
						if (val.equals("France(33:FR)")) {
						    SMS.franceProfileCount++;
						}
						
					}
	
					else if (node.getNodeName().equals("delivery-type")) 
					{
						Node n = node.getFirstChild();
						String val = n.getNodeValue();
						
						// Counts WAP profiles in SmsLayoutModel; the raw delivery type is stored
						// as property 6 either way.
						if (val.equals("WAP"))
						{
							SmsLayoutModel.wapProfileCount++;
						}
						
						profile.setProperty(6,n.getNodeValue());
						
					}			
					else if (node.getNodeName().equals("languages")) 
					{
						NodeList langList = ((Element) node).getChildNodes();
						
						String language = "";
						String languageKey = "";
						String buyScreen = "";
						String buyScreenTitle = "";
						String glclubBuyscreen = "";
						String glclubLegal = "";
						
						// Within one languages element, the last "language", "buyscreen",
						// "glclub_buyscreen" and "glclub_legal" children win, and absent ones stay
						// "".
						for (int j = 0; j < langList.getLength(); j++) {
							Node lnode = (Node) langList.item(j);
							if (lnode.getNodeType() == Node.ELEMENT_NODE) {
								if (lnode.getNodeName().equals("language")) {
									Element elem = (Element) lnode;
																	
									// The key is the value attribute unless englishOnly is set, in
									// which case it is always "EN".
									languageKey = (englishOnly ? "EN" : elem.getAttribute("value"));
									language = lnode.getFirstChild().getNodeValue();
								}
								else if (lnode.getNodeName().equals("buyscreen")) {									
									if (lnode.hasChildNodes()) {
										buyScreen = lnode.getFirstChild().getNodeValue();
									}
								}
								else if (lnode.getNodeName().equals("glclub_buyscreen")) {									
									if (lnode.hasChildNodes()) {
										glclubBuyscreen = lnode.getFirstChild().getNodeValue();
									}
								}
								else if (lnode.getNodeName().equals("glclub_legal")) {									
									if (lnode.hasChildNodes()) {
										glclubLegal = lnode.getFirstChild().getNodeValue();
									}
								}
							}
						}
											
						// Six values go to property 14 in the order key, language, buy screen, buy
						// screen title, club buy screen, club legal text.
						profile.setProperties(14, new String[] {languageKey, language, buyScreen, buyScreenTitle, glclubBuyscreen, glclubLegal});
					}
					else if (node.getNodeName().equals("carrier")) 
					{
						// An empty carrier element is skipped and leaves property 3 unset.
						if (node.hasChildNodes()) 
						{
							Element carrierElement = (Element)node;
							
							//Read the carrier info and operation
							SmsRequestSender.getCarrierInfo();
							String carrierOperation = carrierElement.getAttribute("name");
							ArrayList MNCs = new ArrayList();
							
							//Read the carrier Mobile Network Codes
							Node mncNode = carrierElement.getElementsByTagName("mnc").item(0);
							// The first "mnc" child holds codes separated by "|". The raw text is
							// kept in property 3, so the name "Op" with "01|02" gives "Op(01|02)".
							String[] mobileNetworkCodesArray = mncNode.getFirstChild().getNodeValue().split("\\|");

							for(int k = 0; k < mobileNetworkCodesArray.length; k++)
							{
								String mobileNCode = mobileNetworkCodesArray[k];
								MNCs.add(mobileNCode);
								
							}
							profile.setProperty(3, carrierOperation + "(" + mncNode.getFirstChild().getNodeValue() + ")");
							
							SmsRequestSender.getCarrierInfo();
						}				
					}	
					else if (node.getNodeName().equals("currency")) 
					{
						String cName = node.getFirstChild().getNodeValue();
						// Only a currency with exactly one child node is formatted: its text plus
						// "(R)" when the value attribute is "1", otherwise "(L)". So "EUR" with
						// value="1" becomes "EUR(R)". A missing value attribute throws and leaves
						// property 4 unset.
						if (node.getChildNodes().getLength() == 1) {
							
							NamedNodeMap attrs = node.getAttributes();
							String valueX = node.getChildNodes().item(0).getNodeValue();
							String valueY = attrs.getNamedItem("value").getNodeValue();
							
							String cNameX = valueX;
							String cValueY = valueY.equals("1") ? "R" : "L";
							cName = cNameX + "(" + cValueY + ")";
						}
						
						profile.setProperty(4,cName);
						
					}			
					else if (node.getNodeName().equals("type")) 
					{
						// The simple tags copy their text into fixed slots: type 13, taxes 5,
						// sms_price 8, sms_count 9, game_price 10 and server_number 12. An empty
						// element throws and leaves its slot unset.
						String val = node.getFirstChild().getNodeValue();
						
						profile.setProperty(13,val);
						
					}			
					else if (node.getNodeName().equals("taxes")) 
					{
						String val = node.getFirstChild().getNodeValue();
						
						profile.setProperty(5,val);
						
					}			

                else if (node.getNodeName().equals("bill_type")) 
					{
						// bill_type and alias store "" when the element is empty, so slots 7 and
						// 11 are always set when the tag is present.
						if (node.hasChildNodes()) 
						{
							profile.setProperty(7,node.getFirstChild().getNodeValue());
						} 
						else
						{
							profile.setProperty(7,"");
						}
						
					}			

                else if (node.getNodeName().equals("sms_price")) 
					{
						String val = node.getFirstChild().getNodeValue();
						
						profile.setProperty(8,val);
						
					}			
				
                else if (node.getNodeName().equals("sms_count")) 
					{
						String val = node.getFirstChild().getNodeValue();
						
						profile.setProperty(9,val);
					}
				
                else if (node.getNodeName().equals("game_price")) 
					{
						String val = node.getFirstChild().getNodeValue();
						
						profile.setProperty(10,val);
						
					}			
				
                else if (node.getNodeName().equals("alias")) 
					{
						if (node.hasChildNodes()) 
						{
							profile.setProperty(11,node.getFirstChild().getNodeValue());
						} 
						else
						{
							profile.setProperty(11,"");
						}
						
					}			
				
                else if (node.getNodeName().equals("server_number")) 
					{
						String val = node.getFirstChild().getNodeValue();
						
						profile.setProperty(12,val);
						
					}			
				}
			} catch (Exception e) {
	
				String msgx = "Exception: "+e;
			}
			
		}
		
	}
	
	public static  byte[] binaryStringToBytes(String param)
    {   
		// Reads consecutive groups of 8 "0"/"1" characters as bytes, so "1111111100000001" gives
		// -1 and 1. Characters left over past a multiple of 8 are ignored, and any other character
		// throws NumberFormatException.
		byte[] binary = new byte[param.length() / 8];
    		
    	for(int i=0, k=0;i<binary.length;i++, k++)
    	{
    	    String key = "Input byte:        "+param.substring(k<<3, (k<<3) + 8);
    	    binary[k] = (byte)Integer.parseInt(param.substring(k<<3, (k<<3) + 8),2);
    	}
    	return binary;
    }
    
    public static void startTrace() {

    }
	
    
    public static void savePreference(String key, Object value) {
        // Only String, Integer, Long and Boolean values are written; any other type is skipped,
        // yet commit() still runs and writes synchronously.
        SharedPreferences settings = context.getSharedPreferences("SMSWrapperPreferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, ((Integer) value).intValue());
        } else if (value instanceof Long) {
            editor.putLong(key, ((Long) value).longValue());
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) value).booleanValue());
        }
        
        editor.commit();
    }
    
    public static int randomUniqueNumber(int start,int end){
        // Scales a uniform double in [0,1) onto start..end inclusive; with 1111, 9999 and 0.5 the
        // value is 1111 + 4444.5, truncated to 5555.
        double random = new SecureRandom().nextDouble();
        int result = (int) (start + (random*(end-start+1)));
        return result;
    }
    
    public static String[] readAssetSplit(String assetName, String encoding, String splitChar)
    {
    	// splitChar is a regular expression, as String.split uses it. The asset is sized with
    	// available() and read once; a missing asset or a read failure returns null.
    	InputStream inputStream = null;
    	String assetContent = null;
    	String[] s =null;
		if ((inputStream = getResourceAsStream(assetName)) != null) {
			try {
				byte[] array = new byte[inputStream.available()];
				inputStream.read(array);
				assetContent = new String(array, encoding);
				inputStream.close();
			} catch (Exception e) {
			}

		}
		if (assetContent != null) {
			s= assetContent.split(splitChar);
		}
		return s;
    }
   
    public static Context getContext() {
        return context;
    }
    public static void setContext(Context cntx) {
        context = cntx;
    }
	/**
	 * Returns null when the asset cannot be opened, which readAssetSplit treats as absent.
	 */
	private static InputStream getResourceAsStream(String resName){
	    AssetManager assets = context.getAssets();
	    InputStream is = null;
	    try{
	      is = assets.open(resName);
	    }catch(IOException ioe){
	    }
		return is;
	}
	
	/** 
     * Get the value of a named preference if it exists.
     */
	public static String getStringFromPrefs(String pref_name, String name_store)
    {
	    // Unlike the other getters, this one reads from the store named by the caller and returns
	    // "" for a missing key.
	    SharedPreferences settings = context.getSharedPreferences(name_store, 0);      
	    String value = settings.getString(pref_name, "");
	    
	    return value;    
    }
    
	/**
	 * @param targetPath - name of the file
	 * @param values - content of the file
	 * @return true, or false if the file cannot be written
	 */
	public static boolean writeFile(String targetPath,String values)
	{
		
		try{	
			String msgx = "WriteFile(), File = "+targetPath;
		
			// Creates missing parent folders and an empty file first; failures here are ignored,
			// and the write below decides the result.
			File file = new File(targetPath);
			if(!file.exists()) 
			{ 
	            File folder = null;
	            folder = new File(file.getParent());

	            // folder creation
	            if(!folder.exists()) folder.mkdirs(); 

	            // register file
	            file.createNewFile(); 
			}
        }catch ( Exception e ) {}

        try {
            // Overwrites any existing content using the platform charset; any exception returns
            // false.
            FileOutputStream fos = new FileOutputStream(targetPath);
            OutputStreamWriter out = new OutputStreamWriter(fos);
            out.append(values);
            out.flush();
            out.close();
            fos.close();
        } catch ( Exception e ) { return false; }
        return true;
	}
	
	/**
	 * @param operation_type - command 
	 * @param data - data
	 * @return - encoded string of the data from operation
	 */
	public static String encodeBinaryField( String operation_type,String data )
	{
		// Builds one field as the 6-character operation code followed by the value in binary,
		// left-padded with zeros to the width set by the matching branch. For example, "000001"
		// with data "5" gives "101", padded to 14 bits, so the result is "000001" +
		// "00000000000101".
		String operation = "";
		// Default width, kept only by the "000101" branch, which sets no width of its own.
		int totalLength = 6;
		
		StringBuilder binaryData = new StringBuilder();
		try{
			
		if (operation_type == "000000" )
		{
			operation = "IGP_CODE";
			// Base-36 data, made of digits and letters, is parsed into a number before conversion
			// to binary.
			binaryData.append(Long.toBinaryString(Long.parseLong(data, 36)));
			totalLength = 21;
		}
		else if (operation_type == "000001")
		{
			operation = "GENERATED_CODE";
			
			String key2 = "tmp="+Integer.toBinaryString(Integer.parseInt(data));
			
			binaryData.append(Integer.toBinaryString(Integer.parseInt(data)));
			
			totalLength = 14;
		}
		else if (operation_type == "000010")
		{
			operation = "PLATFORM_ID";
			binaryData.append(Integer.toBinaryString(Integer.parseInt(data)));
			
			totalLength = 15;
		}
		else if (operation_type == "000011")
		{
			operation = "PROFILE_ID";
			binaryData.append(Integer.toBinaryString(Integer.parseInt(data)));
			
			totalLength = 14;
		}
		else if (operation_type == "000100")
		{
			operation = "LANGUAGE_ID";
			binaryData.append(Long.toBinaryString(Long.parseLong(data,36)));
			totalLength = 11;
		}
		else if (operation_type == "000101")
		{
			binaryData.append(Integer.toBinaryString(Integer.parseInt(data)));
			operation = "TYPE";
		}
		else if (operation_type == "000110")
		{
			binaryData.append(Long.toBinaryString(Long.parseLong(data)));
			operation = "IMEI";
			
			totalLength = 50;
		}
		else if (operation_type == "010001")
		{
			binaryData.append(Long.toBinaryString(Long.parseLong(data,16)));
			operation = "MEID";

			totalLength = 56;
		}
		else if (operation_type == "010010")
		{
			// variable length: 7 bits value length, 6 bits digit count, then the value
			String m =Long.toBinaryString(Long.parseLong(data));
			// For data "15", m is "1111", the digit count 2 becomes "000010" and the bit count 4
			// becomes "0000100". That gives 17 bits, which need no further padding.
			String length = padLeftZeros(Integer.toBinaryString(data.length()), 6);
			int mtLength = m.length();
			String now = padLeftZeros(Integer.toBinaryString(mtLength), 7);
			binaryData.append(now + length + m);
			
			imeiVrBits = now.length() + length.length() + mtLength;
			operation = "IMEI_VR";
			totalLength = imeiVrBits;
		}
		else if (operation_type == "010011")
		{
			// Same layout as IMEI_VR, but the value is parsed as hexadecimal.
			String m =Long.toBinaryString(Long.parseLong(data, 16));
			String length = padLeftZeros(Integer.toBinaryString(data.length()), 6);
			int mtLength = m.length();
			String now = padLeftZeros(Integer.toBinaryString(mtLength), 7);
			binaryData.append(now + length + m);

			meidVrBits = now.length() + length.length() + mtLength;
			operation = "MEID_VR";
			totalLength = meidVrBits;
		}
		else if (operation_type == "010100")
		{
			// Same layout again, with the value parsed in base 32.
			String m =Long.toBinaryString(Long.parseLong(data,32));
			
			String length = padLeftZeros(Integer.toBinaryString(data.length()), 6);
			int mtLength = m.length();
			String now = padLeftZeros(Integer.toBinaryString(mtLength), 7);
			binaryData.append(now + length + m);

			meidVrBits = now.length() + length.length() + mtLength;
			operation = "MEID_36_VR";
			totalLength = meidVrBits;
		}
		
		else if (operation_type == "000111")
		{
			operation = "DOWNLOAD_CODE";
			binaryData.append(Long.toBinaryString(Long.parseLong(data, 36)));
			totalLength = 57;
		}
		else if (operation_type == "001000")
		{
			operation = "FM_SMS_ID";
			binaryData.append(Integer.toBinaryString(Integer.parseInt(data)));
			totalLength = 32;
		}
		else if (operation_type == "001001")
		{
			String pad = Long.toBinaryString(Long.parseLong(data, 36));

			binaryData.append(pad);
			totalLength = 21;
		}
		else if (operation_type == "001010")
		{
			String pad = Integer.toBinaryString(Integer.parseInt(data));

			binaryData.append(pad);
			totalLength = 4;
		}
		else if (operation_type == "001011")
		{
			String entry = Long.toBinaryString(Long.parseLong(data)); 
			binaryData.append(entry);
			totalLength = 32;
		}
		else if (operation_type == "001100")
		{
			String entry = Long.toBinaryString(Long.parseLong(data));
			binaryData.append(entry);
			totalLength = 15;
		}
		else if (operation_type == "010000")
		{
			String contentId = Long.toBinaryString(Long.parseLong(data)); 
			operation = "CONTENT_ID";
			binaryData.append(contentId);
			totalLength = 16;
		}
		else if (operation_type == "001110")
		{
			String contentId = Long.toBinaryString(Long.parseLong(data)); 
			operation = "CONTENT_AMOUNT";
			binaryData.append(contentId);
			totalLength = 20;
		}
		else if (operation_type == "001111")
		{
			String contentId = Long.toBinaryString(Long.parseLong(data)); 
			operation = "SMSMO_COUNTER";
			binaryData.append(contentId);
			totalLength = 12;
		}
		else
		{
			// An unknown code sets width 0, as does any parse failure caught below, so the result
			// is just the 6-character code with no value bits.
			totalLength = 0;
			String loggerMsg = "Operation not found "+ operation_type;
		}	

		}catch(Exception exc)
		{
			totalLength = 0;
			String loggerMsg = "Error with operation "+operation+" data="+data+"binary ";
		}		
		
		// A value longer than totalLength is not shortened, so the returned field is then longer
		// than its nominal width.
		int diff = totalLength - binaryData.length();
		
		if(binaryData.length() < totalLength)
		{
			String msgx = "binaryData "+binaryData.length()+" - "+totalLength;
			for(int k=0;k<diff;k++)
			{
				binaryData.insert(0, "0");
			}
		}
		
		if(binaryData.length() != totalLength)
		{
			String key = operation+"length are not equal";
		}
		
		// The operation code is added in front only after padding, so it never counts toward
		// totalLength.
		binaryData.insert(0, operation_type);
		String oprKey = "["+operation+"|"+totalLength+"|"+diff+"] : "+data;

		return binaryData.toString();
	}    
	
	private static String padLeftZeros(String inputString, int length) {
	    // Adds zeros in front until the string reaches length, and longer input is returned
	    // unchanged; ("101", 6) gives "000101".
	    StringBuilder sb = new StringBuilder(inputString);
	    for (int k = 0; inputString.length() + k < length; k++) {
	      sb.insert(0, "0");
	    }
	    return sb.toString();
	}

    public final static void reset() {

    }

    public static void stopTrace() {

    }
    
    public static boolean isWifiConnected() {
        boolean connBoolean = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        String UsingWifiKey = "UsingWIFI: "+connBoolean;

        return connBoolean;
    }
    
    public static int getIntPreference(String pref_name,int defaultVALUE){
        // Both numeric getters read the private "SMSWrapperPreferences" store and return the
        // caller's default for a missing key.
        SharedPreferences settings = context.getSharedPreferences("SMSWrapperPreferences", 0);      
        int value = settings.getInt(pref_name, defaultVALUE);
        return value;
        
    }
    
    public static long getLongPreference(String pref_name,long defaultVALUE){
        SharedPreferences settings = context.getSharedPreferences("SMSWrapperPreferences", 0);      
        long value = settings.getLong(pref_name, defaultVALUE);
        return value;
        
    }

}
