/*
 * Routes each button click on the SMS screens to an action of the owning SmsLayoutModel, chosen by
 * the clicked view's id. The id is first stored in the shared static lastClickedId, so both the
 * model and this switch see the last pressed button. Fixed resource ids switch layouts, launch the
 * game or demo, confirm codes or handle SMS sending. Any other id reaches the default branch,
 * which treats it as a generated country, profile or language button and identifies it by its id
 * range.
 */
package com.solsatra.android.GloftRF14;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.Iterator;
import java.util.Vector;

final class ButtonClickListener implements View.OnClickListener
{
	private SmsLayoutModel owner;

	ButtonClickListener(SmsLayoutModel instance) {
		owner = instance;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View v) {
		// A plain Button is expected first; if that cast fails, the view is read as an
		// ImageButton.
		try {
			SmsLayoutModel.lastClickedId = ((Button) v).getId();
		} catch (Exception e) {
			SmsLayoutModel.lastClickedId = ((ImageButton) v).getId();

		}
		switch (SmsLayoutModel.lastClickedId)
		{

		case R.id.button_other_countries:
		// Id 333 takes the same WAP path as button_other_countries.
		case 333:
			SmsLayoutModel.onWapRequested(owner);
			break;
		case R.id.button_exit:
			Start.instance.exitApp();
			break;
		case R.id.button_insert_code:
			owner.setLayout(R.layout.layout_input_code);
			break;
		case R.id.button_recover_IGP:
		case R.id.button_get_the_game:
		case R.id.button_get_the_game_2:
			owner.onActionChosen(SmsLayoutModel.getAction());
			break;
		case R.id.button_recover_IGP_MO:
			SmsLayoutModel.onWapRequested(owner);
			break;
		case R.id.button_support:
		case R.id.button_help:
			owner.setLayout(R.layout.layout_help);
			break;
		case R.id.button_get_new_unlock_code:
			owner.setLayout(R.layout.layout_note_recovery);
			break;
		case R.id.button_note_recovery:
			owner.setLayout(R.layout.layout_country_selection);
			break;
		case R.id.button_play_full_game:
			SmsLayoutModel.launchGame();
			break;
		case R.id.button_play_demo:
		case R.id.button_play_demo_now:
			SmsLayoutModel.startDemo(owner);
			break;
		case R.id.button_confirm_code:
			SmsLayoutModel.confirmUnlockCode(owner);
			break;
		case R.id.sk_back_button:
			owner.handleBackKey();
			break;
		case R.id.button_get_the_game_confirmed:
		case R.id.button_get_the_game_confirmed_2:
			// Outside United Kingdom, Germany and Austria (config value 2), the SMS result is
			// handled at once. In those three countries the confirm layout is shown first, and its
			// buy-now button leads to the same call.
			if ((SmsLayoutModel.getConfigValue(2).equalsIgnoreCase("United Kingdom") == false && SmsLayoutModel.getConfigValue(2).equalsIgnoreCase("Germany") == false && SmsLayoutModel.getConfigValue(2).equalsIgnoreCase("Austria") == false)) {
				SmsLayoutModel.onSmsSendResult(owner);
			} else {
				owner.setLayout(R.layout.layout_sms_confirm);
			}
			break;
		case R.id.button_buy_now_confirm:
			SmsLayoutModel.onSmsSendResult(owner);
			break;
		case R.id.button_sms_try_again:
			// Goes back to the buy menu only when SMS sending has started and either the country
			// is Germany, Austria, Denmark or Turkey or SMS is ready; otherwise the send result is
			// handled again.
			if (SMS.smsStarted
					&& (SmsLayoutModel.getConfigValue(2).equalsIgnoreCase("Germany") == true || SmsLayoutModel.getConfigValue(2).equalsIgnoreCase("Austria") == true 
					|| SmsLayoutModel.getConfigValue(2).equalsIgnoreCase("Denmark") == true 
					|| SmsLayoutModel.getConfigValue(2).equalsIgnoreCase("Turkey") == true 
					|| SMS.isSmsReady())) {
				owner.setLayout(R.layout.layout_sms_buy_menu);
			} else {
				SmsLayoutModel.onSmsSendResult(owner);
			}
			break;
		case R.id.button_main_menu:
			if (!SmsWrapperSettings.getBooleanPreference("PREFERENCES_DEMO_APPLICATION_END")) {
				SmsLayoutModel.demoOver = true;
			}
			owner.setLayout(R.layout.layout_main_menu);
			break;
		case R.id.button_main_menu_IGP:
			owner.setLayout(R.layout.layout_main_menu);
			break;
		case R.id.button_legal:
			owner.setLayout(R.layout.layout_legal);
			break;

		// Id 222 opens the full country selection and then, with no break, also runs the generic
		// id checks below.
		case 222:
			SmsLayoutModel.showOtherCountries(true);
			owner.setLayout(R.layout.layout_country_selection);
			// Falls through to the list handling below
		default:
			// Only the number of profiles matters here: one array slot is made per profile, and
			// that count bounds the id ranges checked below.
			UnlockManager profileParser = SmsLayoutModel.smsData;
			String[] countries;
			if (profileParser.profiles == null) {
				SmsWrapperSettings.debugLog();
				countries = null;
			} else {
				Iterator i = profileParser.profiles.keySet().iterator();
				Vector countryVector = new Vector();

				while (i.hasNext()) {
					String k = (String) i.next();
					SmsProfile p = (SmsProfile) profileParser.profiles.get(k);
					countryVector.addElement(p.getProperty(2, 2));
				}

				countries = new String[countryVector.size()];
				countryVector.copyInto(countries);
			}

			int stringListCount = countries.length;

			// Generated ids are 5445 plus the index for country buttons and 2245 plus the index
			// for profile buttons. With 3 profiles, ids 5445 to 5447 and 2245 to 2247 match, while
			// 5448 matches nothing. The chosen item comes from the view's tag, not from the index.
			for (int buttonIndex = 0; buttonIndex < stringListCount; ++buttonIndex) {

				// A country from a country list has been chosen
				if (SmsLayoutModel.lastClickedId == buttonIndex + 5445) {
					owner.onCountryPicked((ServerEntry) v.getTag());
				}

				// A profile from a profile list has been chosen
				if (SmsLayoutModel.lastClickedId == buttonIndex + 2245) {
					SmsLayoutModel.smsData.setSelectedProfile((SmsProfile) v.getTag());
					SmsLayoutModel.selectedProfileLanguage = SmsLayoutModel.getSmsConfig(14, 0);
					owner.setLayout(R.layout.layout_sms_buy_menu);
				}

			}

			// Language button ids from 912873 are checked last. A successful pick clears
			// languageMode and reloads the main layout.
			if (LocaleManager.selectLanguage(SmsLayoutModel.lastClickedId) == true) {
				SmsLayoutModel.languageMode = false;
				owner.setLayout(SmsLayoutModel.getMainLayoutId());
			}
			break;
		}
	}
}
