/*
 * Keeps the SMS profiles keyed by their id, together with the selected one. requestUnlock fetches
 * a single profile through SmsRequestSender. It falls back to loadLocalProfiles on expiry, on an
 * empty response or on any exception. loadLocalProfiles parses the profiles asset and keeps only
 * the lines named in DefaultProfiles. The selected profile's id is persisted, so
 * getSelectedProfile can restore it from the map once profiles are loaded, and getProfileList
 * hands the map's values to callers.
 */
package com.solsatra.android.GloftRF14;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class UnlockManager
{
	/**
	 * Null until a load succeeds; each load builds a fresh map rather than merging into the old
	 * one.
	 */
	HashMap profiles; // Dictionary of all parsed SMSProfile objects

	private SmsProfile selectedProfile;

	private String unlockUrl;

	public UnlockManager() {
		// The endpoint can be overridden through the unlock.url system property.
		unlockUrl = System.getProperty("unlock.url", "https://unlock.example/android/unlock/android_2d.php");
	}

	/**
	 * Treats null, an empty string and the literal text null alike as empty.
	 */
	static boolean isEmpty(String string) {
		return (string == null || string.length() == 0 || string.equals("null"));

	}

	public final boolean requestUnlock(SmsRequestSender requestSender) {
		try {
			SmsWrapperSettings.debugLog();
			SmsWrapperSettings.debugLog();

			SmsRequestSender.sendRequest(unlockUrl);
			SmsWrapperSettings.debugLog();

			// Spins on the calling thread until the sender reports that the request has finished.
			while (SmsRequestSender.isRequestActive() == true) {
				// Wait for the request to finish
			}

			if (SmsRequestSender.getRequestTask().isExpired() == true) {
				loadLocalProfiles();
				return false;
			}

			String response = SmsRequestSender.getLastResponse();
			if (response == null || (response != null && response.length() <= 0)) {
				loadLocalProfiles();
				return false;
			}

			SmsProfile profile = SmsWrapperSettings.parseProfiles(SmsRequestSender.getLastResponse());
			// The remote path replaces the map with one holding just the parsed profile.
			profiles = new HashMap();
			profiles.put(profile.getProperty(0, 0), profile);

			// When an SMS was sent before but the game is not marked unlocked, the auto-unlock
			// flag is raised and the local profiles replace the map. The parsed profile is still
			// the one selected below.
			if (SmsWrapperSettings.getBooleanPreference("PREFERENCES_SMS_WAS_SENT") && SmsWrapperSettings.isSet("PREFERENCES_GAME_UNLOCKED") == false) {
				SmsLayoutModel.autoUnlockPending = true;
				loadLocalProfiles();
			}

			// The saved language is the code of the profile's first stored language entry.
			SmsWrapperSettings.savePreference("PREFERENCES_SELECTED_LANGUAGE", profile.getProperty(14, 0));
			setSelectedProfile(profile);
			return true;
		} catch (Exception e) {
			loadLocalProfiles();
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns true only for a null profile, which leaves the current selection untouched;
	 * otherwise the profile is kept and its id is saved for getSelectedProfile.
	 */
	public final boolean setSelectedProfile(SmsProfile profile) {
		boolean b = false;
		if (profile == null) {
			SmsWrapperSettings.debugLog();
			b = true;
		} else {
			selectedProfile = profile;
			SmsWrapperSettings.savePreference("PREFERENCES_SELECTED_PROFILE", selectedProfile.getProperty(0, 0));
		}

		return b;
	}

	/**
	 * Returns true only when the profiles asset cannot be read, leaving the map as it was; after
	 * parsing it returns false. Each line is one profile, read as 15 fields that each end in ';'.
	 */
	public final boolean loadLocalProfiles() {
		SmsWrapperSettings.debugLog();
		String[] data = null;

		if (null == (data = SmsWrapperSettings.readAssetSplit("profiles", "UTF-8", "\n"))) {
			SmsWrapperSettings.debugLog();
			return true;
		}

		String[] enabledProfiles = SmsWrapperSettings.readAssetSplit("DefaultProfiles", "UTF-8", ";");
		profiles = new HashMap();
		int i = 0;
		while (i < data.length) {
			// Make sure the profile is allowed to load by comparing its name
			// with the ones
			// in the enabledProfiles array.
			// A single "0" entry enables all profiles.
			int position = 0;
			// The filter name is the text before the first ';', which is also field 0, the profile
			// id.
			int end = data[i].indexOf(";", 0);
			String name = data[i].substring(0, end);
			boolean valid = false;

			if (enabledProfiles.length == 1 && enabledProfiles[0].equals("0")) {
				valid = true;
			} else {
				for (int j = 0; j < enabledProfiles.length; ++j) {
					if (enabledProfiles[j].equals(name)) {
						valid = true;
						break;
					}
				}
			}

			if (valid) {
				SmsProfile profile = null;
				// Fields are read in order: each takes the text from position to the next ';', and
				// position then moves one past that ';'.
				for (int j = 0; j < 15; ++j) {
					end = data[i].indexOf(";", position);
					String property = data[i].substring(position, end);
					if (j == 0) {
						profile = new SmsProfile(property);
					} else if (j == 2) {

						String dialingCode = null;
						String countryIsoCode = null;
						String gmw = null;
						String mccCodes = null;

						int first_delimiter = -1;
						first_delimiter = property.indexOf('(');

						String countryName = null;

						// Format is name(DIAL:ISO:GMW:MCCS), and the ISO code is taken as exactly two
						// characters. "n(1:AB:G:W)" gives n, 1, AB, G, W. Without '(' the whole
						// field is the name.
						if (first_delimiter != -1) {
							int second_delimiter = -1;
							second_delimiter = property.indexOf(':', first_delimiter);

							countryName = property.substring(0, first_delimiter);
							dialingCode = property.substring(first_delimiter + 1, second_delimiter);
							countryIsoCode = property.substring(second_delimiter + 1, second_delimiter + 3);

							int third_delimiter = -1;
							third_delimiter = property.indexOf(':', second_delimiter + 1);
							int forth_delimiter = -1;
							forth_delimiter = property.indexOf(':', third_delimiter + 1);

							// gmw and mccCodes stay null unless a fourth ':' exists.
							if (forth_delimiter != -1) {
								gmw = property.substring(third_delimiter + 1, forth_delimiter);
								mccCodes = property.substring(forth_delimiter + 1, property.indexOf(')', forth_delimiter + 1));
							}
						} else {

							countryName = property;
						}

						// setProperties stores dialingCode as dialCode, countryIsoCode as isoCode and
						// mccCodes as mccList, and drops gmw.
						profile.setProperties(2, new String[] { countryName, dialingCode, countryIsoCode, gmw, mccCodes });

						// Only fields exactly equal to these texts are counted.
						if (property.equals("s_isTurkey(90:TR)")) {
							SmsLayoutModel.turkeyProfileCount++;
						}
						if (property.equals("s_isSFR(33:FR)")) {
							SMS.franceProfileCount++;
						}
					} else if (j == 6) {
						// Profiles whose field 6 is exactly WAP are counted before the field is
						// stored.
						if (property.equals("WAP")) {
							SmsLayoutModel.wapProfileCount++;
						}
						profile.setProperty(6, property);
					} else if (j == 14) {
						// Field 14 is parsed as
						// '[CODE]legal||buy||glcBuy||glcLegal||glcMoreLegal||moreLegal'. For
						// '[EN]L||B', the first part gives EN and L and tab_position moves to 7.
						// No further '||' is found, so B becomes the buy text and the loop stops,
						// leaving {EN, L, B, "", "", "", ""}.
						String unparsedLanguages = data[i].substring(position, end);
						String unparsedMessage = "*** unparsedLanguages:" + unparsedLanguages;
						SmsWrapperSettings.debugLog();
						int tab_position = 0;
						// Starting with empty strings means texts a line omits are stored as ""
						// rather than null.
						String[] langs = { "", "", "", "", "", "", "" };
						while (unparsedLanguages.indexOf(";", tab_position) != -1 || tab_position < unparsedLanguages.length()) {
							end = unparsedLanguages.indexOf("||", tab_position);
							String to_test = null;

							if (end >= 0) {
								to_test = unparsedLanguages.substring(tab_position, end);
							} else {
								to_test = unparsedLanguages.substring(tab_position);
							}

							int starting_position = to_test.indexOf('[');
							if (starting_position != -1) {
								int end_position = to_test.indexOf(']', starting_position);
								String lang_code = to_test.substring(starting_position + 1, end_position);
								langs[0] = lang_code;
								String lang_text = to_test.substring(end_position + 1, to_test.length());
								langs[1] = lang_text;
							}

							// A part with no following '||' means the entry holds only the code
							// and the legal text.
							if (end == -1) {
								break;
							} else {
								tab_position = end + 2;
							}
							end = unparsedLanguages.indexOf("||", tab_position);
							String buy_text = null;
							if (end < 0) {
								buy_text = unparsedLanguages.substring(tab_position);
								langs[2] = buy_text;
								break;
							} else {
								buy_text = unparsedLanguages.substring(tab_position, end);
								langs[2] = buy_text;
								tab_position = end + 2;
							}
							end = unparsedLanguages.indexOf("||", tab_position);
							String buy_text_glc = null;
							if (end < 0) {
								buy_text_glc = unparsedLanguages.substring(tab_position);
								langs[3] = buy_text_glc;
								break;
							} else {
								buy_text_glc = unparsedLanguages.substring(tab_position, end);
								langs[3] = buy_text_glc;
								tab_position = end + 2;
							}
							end = unparsedLanguages.indexOf("||", tab_position);
							String legal_text_glc = null;
							if (end < 0) {
								legal_text_glc = unparsedLanguages.substring(tab_position);
								langs[4] = legal_text_glc;
								break;
							} else {
								legal_text_glc = unparsedLanguages.substring(tab_position, end);
								langs[4] = legal_text_glc;
								tab_position = end + 2;
							}
							end = unparsedLanguages.indexOf("||", tab_position);
							String more_legal_text_glc = null;
							if (end < 0) {
								more_legal_text_glc = unparsedLanguages.substring(tab_position);
								langs[5] = more_legal_text_glc;
								break;
							} else {
								more_legal_text_glc = unparsedLanguages.substring(tab_position, end);
								langs[5] = more_legal_text_glc;
								tab_position = end + 2;
							}
							end = unparsedLanguages.indexOf("||", tab_position);

							String more_legal_text = null;
							if (end < 0) {
								more_legal_text = unparsedLanguages.substring(tab_position);
								langs[6] = more_legal_text;
								break;
							} else {
								more_legal_text = unparsedLanguages.substring(tab_position, end);
								langs[6] = more_legal_text;
							}

						}
						String mystring = "";
						mystring = "*** SMSProfile.PROFILE_LANGUAGES Lang Code:" + langs[0];
						SmsWrapperSettings.debugLog();
						mystring = "*** SMSProfile.PROFILE_LANGUAGES Legal Text:" + langs[1];
						SmsWrapperSettings.debugLog();
						mystring = "*** SMSProfile.PROFILE_LANGUAGES Buy Screen Text:" + langs[2];
						SmsWrapperSettings.debugLog();
						mystring = "*** SMSProfile.PROFILE_LANGUAGES GLCLub Buy Screen Text:" + langs[3];
						SmsWrapperSettings.debugLog();
						mystring = "*** SMSProfile.PROFILE_LANGUAGES GLCLub Legal Text:" + langs[4];
						SmsWrapperSettings.debugLog();
						mystring = "*** SMSProfile.PROFILE_LANGUAGES GLCLub More Legal Text:" + langs[5];
						SmsWrapperSettings.debugLog();
						// All seven slots go in as one language entry keyed by langs[0]; the
						// profile records it as its language when none was set before.
						profile.setProperties(14, langs);
					} else {
						profile.setProperty(j, property);
					}

					// Prepare for next property
					position = end + 1;
				}

				try {
					// A profile with the same id as an earlier one replaces it in the map.
					profiles.put(profile.getProperty(0, 0), profile);
				} catch (Exception e) {
					SmsWrapperSettings.debugLog();
				}
			}

			// Prepare for next profile

			++i;
			position = 0;

		}

		return false;
	}

	/**
	 * Restores the selection lazily from the saved id. If profiles are not loaded or the id is
	 * missing from the map, null is returned and the next call tries again.
	 */
	public final SmsProfile getSelectedProfile() {
		if (selectedProfile == null) {
			String selectedProfileID = SmsWrapperSettings.getStringPreference("PREFERENCES_SELECTED_PROFILE");

			if (profiles == null) {
				SmsWrapperSettings.debugLog();
			} else {
				setSelectedProfile((SmsProfile) profiles.get(selectedProfileID));
			}
		}
		return selectedProfile;
	}

	/**
	 * Returns a new list on each call, with the profiles in reverse of the key set's order, or
	 * null when nothing is loaded.
	 */
	public final ArrayList getProfileList() {
		if (profiles == null) {
			SmsWrapperSettings.debugLog();
			return null;
		} else {
			ArrayList toReturn = new ArrayList();
			Set keys = profiles.keySet();
			int i = keys.size() - 1;
			while (i >= 0) {
				toReturn.add(profiles.get(keys.toArray()[i]));
				--i;
			}

			return toReturn;
		}
	}
}
