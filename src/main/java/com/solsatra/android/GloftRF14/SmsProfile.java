package com.solsatra.android.GloftRF14;

import java.util.HashMap;

/**
 * One profile with 15 string slots. Slots 2 and 14 hold only the key of the first entry added to
 * their maps, or a single value set alone.
 */
public final class SmsProfile
{
	private String properties[] = new String[15];

	// HashMap is used here so we don't set stuff twice.
	// The key of the entry in the hashmap is the first parameter.
	@SuppressWarnings("rawtypes")
	private HashMap languageProfiles = new HashMap();

	@SuppressWarnings("rawtypes")
	private HashMap smsSettings = new HashMap();

	public SmsProfile(String id) {
		properties[0] = id;
	}

	/**
	 * Set a property using an array of strings. For the languages property (14) the strings are the language code
	 * followed by its texts; for the country property (2) they are the name followed by its settings.
	 * 
	 * @param property
	 *            the property id (0 to 14)
	 * @param value
	 *            the value(s).
	 */
	public final void setProperties(int property, String[] value) {
		if (property >= 15) {
			SmsWrapperSettings.debugLog();
			return;
		}

		// A single value is stored directly in the slot, even for 2 and 14. Longer arrays are kept
		// only for properties 2 and 14 and are dropped for any other.
		if (value.length > 1) {
			if (property == 14) {
				// value[0], the language code, is the map key, so getLanguages returns the first
				// element of each array.
				String langCode = value[0];
				String legalNotice = value[1];
				SmsWrapperSettings.debugLog();
				SmsWrapperSettings.debugLog();

				ConnectionInfo newConnectionInfo = new ConnectionInfo();
				newConnectionInfo.langCode = langCode;
				newConnectionInfo.legalNotice = legalNotice;

				if (value.length > 2) {
					newConnectionInfo.buyText = value[2];
				}

				if (value.length > 3) {
					newConnectionInfo.glcBuyText = value[3];
				}

				if (value.length > 4) {
					newConnectionInfo.glcLegalText = value[4];
				}

				if (value.length > 5) {
					newConnectionInfo.glcMoreLegalText = value[5];
				}

				if (value.length > 6) {
					newConnectionInfo.moreLegalText = value[6];
				}

				languageProfiles.put(langCode, newConnectionInfo);

				// Only the first entry sets the slot, so getProperty(14, …) keeps reading the
				// first language added.
				if (properties[14] == null) {
					properties[14] = langCode;
				}

			} else if (property == 2) {

				// Needs at least five values. [1] is stored as dialCode, [2] as isoCode and [4] as mccList;
				// [3] is not kept.
				String name = value[0];
				String isoCode = value[2];
				String dialCode = value[1];
				String mccList = value[4];

				ServerEntry newEntry = new ServerEntry();
				newEntry.name = name;
				newEntry.dialCode = dialCode;
				newEntry.isoCode = isoCode;
				newEntry.mccList = mccList;
				smsSettings.put(name, newEntry);

				if (properties[2] == null) {
					properties[2] = name;
				}
			}
		} else {
			properties[property] = value[0];
		}
	}

	/**
	 * Set a property
	 * 
	 * @param property
	 *            the property id (0 to 14)
	 * @param value
	 *            the value.
	 */
	public final void setProperty(int property, String value) {
		String[] valueArray = new String[1];
		valueArray[0] = value;
		setProperties(property, valueArray);
	}

	/**
	 * Get a property
	 * 
	 * @param property
	 *            the property id (0 to 14)
	 * @return the value of the property
	 */
	public final String getProperty(int property, int index) {
		if (property >= 15) {
			SmsWrapperSettings.debugLog();
			return null;
		}

		String theString = "";

		// Indices 0 and 1 pass through the character replacement below. Indices 2 to 6 are
		// returned as stored. Slots 2 and 14 set with a single value are read as any other slot.
		if (property == 14 && languageProfiles.containsKey(properties[14])) {
			ConnectionInfo requestedConnectionInfo = (ConnectionInfo) languageProfiles.get(properties[14]);

			if (index == 0) {
				theString = requestedConnectionInfo.langCode;
			} else if (index == 1) {
				theString = requestedConnectionInfo.legalNotice;
			} else if (index == 2) {
				return requestedConnectionInfo.buyText;
			} else if (index == 3) {
				return requestedConnectionInfo.glcBuyText;
			} else if (index == 4) {
				return requestedConnectionInfo.glcLegalText;
			} else if (index == 5) {
				return requestedConnectionInfo.glcMoreLegalText;
			} else if (index == 6) {
				return requestedConnectionInfo.moreLegalText;
			}
		} else if (property == 2 && smsSettings.containsKey(properties[2])) {
			ServerEntry requestedServerEntry = (ServerEntry) smsSettings.get(properties[2]);
			// For property 2, indices above 1 return "".
			if (index == 0) {
				theString = requestedServerEntry.name;
			} else if (index == 1) {
				theString = requestedServerEntry.dialCode;
			}
		} else {
			theString = properties[property];
		}

		// A slot never set, or a value at index 0 or 1 not given, reads as "".
		if (theString == null) {
			return "";
		}

		// Replaces U+0080 with the euro sign and U+0092 with a backtick in the returned text.
		theString = theString.replace('\u0080', '\u20ac');
		theString = theString.replace('\u0092', '`');
		return theString;
	}

	/**
	 * Get all languages
	 * 
	 * @param id_array
	 *            not used
	 * @return an array with all supported language codes
	 */
	public final String[] getLanguages(int id_array) {
		String[] toReturn = null;
		try {
			// The order follows the HashMap's key set, not the order entries were added. Returns
			// null if the conversion fails. id_array is ignored.
			toReturn = SmsWrapperSettings.toStringArray(languageProfiles.keySet().toArray());
		} catch (Exception e) {
			SmsWrapperSettings.debugLog();
		}
		return toReturn;
	}

	/**
	 * Get the SMS gateway settings.
	 * 
	 * @return a ServerEntry with the SMS gateway's settings
	 */
	public final ServerEntry getSmsSettings() {
		return (ServerEntry) smsSettings.get(properties[2]);
	}
}
