package com.solsatra.android.GloftRF14;

import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Holds the app's chosen locale and the system locale it replaced. All state is static, so the
 * system locale is captured only once, when the first instance is built.
 */
public final class LocaleManager
{
	// Set when a profile's language codes were merged into a pair (VI/VS, ID/IN, BR/BP)
	private static boolean hasMergedCodes = false;

	// The original system's locale
	private static Locale originalLocale = null;

	/**
	 * The locale chosen for the app. It stays null until initLocale or a language pick sets it,
	 * and initLocale reapplies it when it is already set.
	 */
	private static Locale currentLocale = null;

	private static Locale appliedLocale = null;

	private static Locale selectedLocale = null;

	// Singleton instance
	private static LocaleManager instance = null;

	// The current Android activity
	private static Start activity = null;

	/**
	 * Language buttons from the last loadLanguageList call. selectLanguage searches this list, so
	 * loadLanguageList must run first.
	 */
	private static ArrayList languageList = null;

	/*********************************************************************************************
	 * Constructor
	 */
	private LocaleManager() {
		SmsWrapperSettings.debugLog();
		// Captured before setLocaleToSystem ever changes the default, so restoreOriginalLocale
		// gets the system's own locale back.
		originalLocale = Locale.getDefault();
		SmsWrapperSettings.debugLog();
		SmsWrapperSettings.debugLog();
	}

	/*********************************************************************************************
	 * Get the singleton instance of this class
	 * 
	 * @return The instance
	 */
	public static LocaleManager getInstance(Start callingActivity) {
		if (instance == null) {
			instance = new LocaleManager();
		}
		// Replaced on every call, so resource lookups use the most recent caller.
		activity = callingActivity;
		return instance;
	}

	/*********************************************************************************************
	 * Construct a list with language codes based on the server profiles. Codes that are already in the list are
	 * skipped.
	 * 
	 * @param smsProfileList
	 *            The list of Profiles
	 * @return the list with language codes
	 */
	private static ArrayList buildLanguageCodes(ArrayList smsProfileList) {

		ArrayList toReturn = new ArrayList();
		Iterator i = smsProfileList.iterator();

		while (i.hasNext()) {

			SmsProfile currentProfile = (SmsProfile) i.next();
			String[] smsLanguagesArray = currentProfile.getLanguages(14);

			// A profile whose id is "12" always offers EN, ZH and ZT in place of its own codes.
			if (currentProfile.getProperty(0, 0).equalsIgnoreCase("12")) {
				smsLanguagesArray = new String[] { "EN", "ZH", "ZT" };
			}

			// Only the first code is checked. On a match the list becomes exactly the pair and
			// drops any other codes. The flag is never cleared, so it stays set for later calls.
			if (smsLanguagesArray[0].equalsIgnoreCase("VS") || smsLanguagesArray[0].equalsIgnoreCase("VI")) {
				smsLanguagesArray = new String[] { "VI", "VS" };
				hasMergedCodes = true;
			}

			if (smsLanguagesArray[0].equalsIgnoreCase("ID") || smsLanguagesArray[0].equalsIgnoreCase("IN")) {
				smsLanguagesArray = new String[] { "ID", "IN" };
				hasMergedCodes = true;
			}

			if (smsLanguagesArray[0].equalsIgnoreCase("BR") || smsLanguagesArray[0].equalsIgnoreCase("BP")) {
				smsLanguagesArray = new String[] { "BR", "BP" };
				hasMergedCodes = true;
			}

			// Codes keep the order they first appear in, and a code offered by several profiles is
			// added once.
			for (int j = 0; j < smsLanguagesArray.length; ++j) {
				String language = smsLanguagesArray[j];

				if (!toReturn.contains(language)) {
					toReturn.add(language);
				}
			}

		}

		SmsWrapperSettings.debugLog();
		return toReturn;
	}

	/*********************************************************************************************
	 * Set the locale to system. It also updates some system variables giving the option for applying the new settings
	 * immediately.
	 * 
	 * @param locale
	 */
	private static void setLocaleToSystem(Locale locale) {
		SmsWrapperSettings.debugLog();

		if (appliedLocale != null && appliedLocale.equals(locale.getLanguage())) {
			return;
		}

		// currentLocale is assigned before updateConfiguration runs. If that call throws (for
		// example, with no activity set), the fields already hold the new locale but the resources
		// do not.
		try {
			currentLocale = locale;
			appliedLocale = locale;
			Locale.setDefault(currentLocale);
			Configuration newConfig = new Configuration();
			newConfig.locale = currentLocale;
			activity.getBaseContext().getResources().updateConfiguration(newConfig, null);
		} catch (Exception e) {
			SmsWrapperSettings.debugLog();
		}

	}

	/*********************************************************************************************
	 * Change language
	 * 
	 * @param id
	 *            The id of the button which was pressed by the user when choosing language
	 * 
	 * @return true if the language was actually changed
	 */
	public static boolean selectLanguage(int id) {

		// Language button ids start at 912873, as loadLanguageList assigns them. Ids below that
		// are rejected without searching the list.
		if (id < 912873 || id > 912873 + languageList.size()) {
			return false;
		}
		Iterator i = languageList.iterator();

		while (i.hasNext()) {
			StyledButton currentButton = (StyledButton) i.next();
			if (currentButton.getId() == id) {

				// The tag holds the code set in loadLanguageList, for example "EN". It is saved in
				// lowercase, as "en".
				currentLocale = new Locale(currentButton.getTag().toString());
				selectedLocale = new Locale(currentButton.getTag().toString());
				setLocaleToSystem(currentLocale);
				SmsWrapperSettings.savePreference("PREFERENCES_SELECTED_LANGUAGE", currentLocale.getLanguage().toLowerCase());
				return true;
			}
		}

		return false;

	}

	/*********************************************************************************************
	 * Load the button array with all the available languages corresponding to all the profiles
	 * 
	 * @return The list of buttons with all the languages
	 */
	public static ArrayList loadLanguageList() {
		String[] languageCodes = (String[]) buildLanguageCodes(SmsLayoutModel.smsData.getProfileList()).toArray(new String[0]);
		languageList = new ArrayList();

		int languagesStringCount = 0;

		for (int i = 0; i < languageCodes.length; ++i) {
			String lang = languageCodes[i];

			if (lang == null) {
				continue;
			}

			StyledButton langButton = new StyledButton(activity.getApplicationContext());
			// Ids are counted only for buttons actually added. For codes EN, XX, FR with no string
			// resource for XX, the ids are 912873 and 912874.
			langButton.setId(912873 + languagesStringCount);
			int langNameId = activity.getResources().getIdentifier(lang, "string", activity.getPackageName());
			// getIdentifier returns 0 when no string resource is named after the code, and such a
			// code gets no button.
			if (langNameId == 0) {
				SmsWrapperSettings.debugLog();
				continue;
			}
			langButton.setText(activity.getString(langNameId));
			langButton.setTextSize(activity.getResources().getDimension(R.dimen.text_size));
			langButton.setTag(lang);
			languageList.add(langButton);
			++languagesStringCount;
		}

		// Sort
		int size = languageList.size();
		// Sorts by displayed text, ignoring case. Buttons keep their ids, so an id no longer
		// matches a list position, and selectLanguage finds buttons by id.
		for (int m = 0; m < size - 1; m++) {
			for (int n = m + 1; n < size; n++) {
				StyledButton lowerButton = (StyledButton) languageList.get(m);
				StyledButton higherButton = (StyledButton) languageList.get(n);
				String t1 = (String) lowerButton.getText();
				String t2 = (String) higherButton.getText();
				if (t1.compareToIgnoreCase(t2) > 0) {
					StyledButton temp = (StyledButton) languageList.get(m);
					languageList.set(m, languageList.get(n));
					languageList.set(n, temp);
				}
			}
		}

		return languageList;
	}
	
	/*********************************************************************************************
	 * Apply the current language
	 */
	public static void reapplyCurrentLocale() {
		if (currentLocale != null) {
			setLocaleToSystem(currentLocale);
		}
	}

	
	/*********************************************************************************************
	 * Apply the language set at the start of the application
	 */
	public static void restoreOriginalLocale() {
		if (originalLocale != null) {
			setLocaleToSystem(originalLocale);
		}
	}
	
	/*********************************************************************************************
	 * Apply the language previously set by the user
	 */
	public static void restoreSavedLocale() {
		selectedLocale = new Locale(SmsWrapperSettings.getStringPreference("PREFERENCES_SELECTED_LANGUAGE"));
		if (selectedLocale != null) {
			setLocaleToSystem(selectedLocale);
			
		}
	}
	
	/*********************************************************************************************
	 * If we do not have a current locale (which we set) then we must make sure we use one of the languages which are in
	 * our profiles. If the profiles offer a single language, that one is used. Otherwise the system language is kept
	 * when it is offered, else English is used (flagged as a fallback when the profiles do not offer English).
	 */
	public static void initLocale() {

		if (currentLocale != null) { // We already set the locale so let's set
										// it again
			setLocaleToSystem(currentLocale);
		} else {
			// After an SMS was sent, the saved language takes priority over the profile rules.
			// Locale lowercases the language itself, so the toUpperCase does not change the
			// result.
			if (SmsLayoutModel.networkAvailable && SmsWrapperSettings.getBooleanPreference("PREFERENCES_SMS_WAS_SENT")) {
				currentLocale = new Locale(SmsWrapperSettings.getStringPreference("PREFERENCES_SELECTED_LANGUAGE").toUpperCase());
				selectedLocale = new Locale(currentLocale.getLanguage().toUpperCase());
				setLocaleToSystem(currentLocale);
				return;
			}
			ArrayList languages = buildLanguageCodes(SmsLayoutModel.smsData.getProfileList());
			// Starts from the system locale captured by the constructor, so getInstance must have
			// run before this.
			currentLocale = originalLocale;

			// Two codes count as one language when they are a merged pair such as VI and VS.
			if (languages.size() == 1 || (languages.size() == 2 && hasMergedCodes == true)) {
				// Only one language is offered
				currentLocale = new Locale((String) languages.get(0));
			} else {
				// Both the system language and the country are matched, uppercased, against the
				// codes. A system locale of pt_BR therefore counts as offered when "BR" is in the
				// list.
				if (!((languages.contains(currentLocale.getLanguage().toUpperCase()) == true) || (languages.contains(currentLocale.getCountry().toUpperCase()) == true))) {
					// The system language is not offered
					currentLocale = new Locale("en");

					// English is applied even when no profile offers it, and languageMode
					// records that case.
					if (!languages.contains("EN")) {
						SmsLayoutModel.languageMode = true;
					}
				}
			}

			// pt_BR becomes the language code "br", matching the BR code used by the profiles.
			if (currentLocale.getLanguage().equalsIgnoreCase("PT") && currentLocale.getCountry().equalsIgnoreCase("BR")) {
				currentLocale = new Locale("br");
			}

			selectedLocale = new Locale(currentLocale.getLanguage().toUpperCase());
			setLocaleToSystem(currentLocale);
			// Saved in lowercase, which is the form restoreSavedLocale and the SMS branch above
			// read back.
			SmsWrapperSettings.savePreference("PREFERENCES_SELECTED_LANGUAGE", currentLocale.getLanguage().toLowerCase());
		}

	}
}
