/*
 * First step of a sign-up form. It collects name, email, password, sex, how the user heard of the
 * service with an optional referral code, and a phone number tied to a chosen country.
 * onCreateView wires the views, fills the how-heard and country lists, and restores a saved
 * referral code. checkParams validates the fields and turns the phone number into E.164 form. Only
 * when all checks pass does it call setParams, which copies the values into paramMap. getParams
 * returns that map, which stays empty until a check passes.
 */
package com.quadatro.h66.freelance.kpd.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.utils.StringArrays;
import com.quadatro.h66.freelance.kpd.utils.Utils;
import com.quadatro.h66.freelance.kpd.widgets.SpinnerTextView;

import java.util.HashMap;

public class SignUpFragment1 extends BaseSignUpFragment 
{
	/**
	 * Filled only by setParams, so it holds the values from the latest passing check.
	 */
	private HashMap<String, String> paramMap = new HashMap<String, String>();
	private Spinner aboutUs;
	private EditText fnameET;
	private EditText lnameET;
	private EditText emailET;
	private EditText phoneET;
	private EditText passET;
	private EditText cpassET;
	private RadioGroup sexRadioGroup;
	private EditText refET;
	private SpinnerTextView countrySpinner;
	private PhoneNumberUtil phoneNumberUtil;
	private Phonenumber.PhoneNumber phoneNumber;
	/**
	 * Region code used for phone parsing and the hint. It is set by the country listener.
	 */
	private String countryCode;
	private String country;


	public SignUpFragment1() 
	{

	}

	public static SignUpFragment1 newInstance() 
	{
		return new SignUpFragment1();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_sign_up_1, container, false);
		phoneNumberUtil = PhoneNumberUtil.getInstance();

		aboutUs = (Spinner) rootView.findViewById(R.id.aboutUs);
		refET = (EditText) rootView.findViewById(R.id.referralEditText);
		phoneET = (EditText) rootView.findViewById(R.id.phoneNumberEditText);
		countrySpinner = (SpinnerTextView) rootView.findViewById(R.id.countrySpinner);

		fnameET = (EditText) rootView.findViewById(R.id.firstNameEditText);
		lnameET = (EditText) rootView.findViewById(R.id.lastNameEditText);
		emailET = (EditText) rootView.findViewById(R.id.emailAddressEditText);
		passET = (EditText) rootView.findViewById(R.id.passwordEditText);
		cpassET = (EditText) rootView.findViewById(R.id.confirmPasswordEditText);
		sexRadioGroup = (RadioGroup) rootView.findViewById(R.id.sexRadioGroup);


		// Entries come from StringArrays.HEARDFROM. checkParams maps the chosen text back through
		// HEARDFROM_VALUES.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, StringArrays.HEARDFROM);
		aboutUs.setAdapter(adapter);
		aboutUs.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
			{
				// the referral code field only applies to the second option
				if(aboutUs.getSelectedItemPosition() == 1)
				{
					refET.setVisibility(View.VISIBLE);
				}
				else
				{
					refET.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
		});

		// A stored referral_code preselects the second option and fills the field, so a code saved
		// earlier carries into the form.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if(pref.contains("referral_code"))
		{
			aboutUs.setSelection(1);
			refET.setVisibility(View.VISIBLE);
			refET.setText(pref.getString("referral_code", ""));
		}

		// Labels each country name with its calling code: a name X whose region maps to 44 becomes
		// "X(44)". getCountryCodeForRegion returns 0 for a region it does not know, which leaves
		// the bare name. Entries past the end of COUNTRY_CODES stay null.
		String[] cCodes = new String[StringArrays.COUNTRIES.length];
		for(int i = 0; i < cCodes.length; i++)
		{
			if(i < StringArrays.COUNTRY_CODES.length)
			{
				String code = StringArrays.COUNTRY_CODES[i];
				int c = phoneNumberUtil.getCountryCodeForRegion(code);
				String country = StringArrays.COUNTRIES[i];
				if(c != 0)
					cCodes[i] = country+"("+c+")";
				else
					cCodes[i] = country;
			}
		}
		countrySpinner.setEntries(cCodes);
		// On selection, the index sets countryCode and country. The phone hint becomes the
		// region's example national number, and the spinner shows "+" with the calling code.
		// Without an example number, the hint and text are left unchanged, but countryCode and
		// country are still updated.
		countrySpinner.setListener(new SpinnerTextView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int position) {
				int index = countrySpinner.getSelectedItemPosition();
				if(index < StringArrays.COUNTRY_CODES.length) {
					countryCode = StringArrays.COUNTRY_CODES[index];
					country = StringArrays.COUNTRIES[index];
					Phonenumber.PhoneNumber hintNumber = phoneNumberUtil.getExampleNumber(countryCode);
					if (hintNumber != null) {
						phoneET.setHint(String.valueOf(hintNumber.getNationalNumber()));
						countrySpinner.setText("+"+phoneNumberUtil.getCountryCodeForRegion(countryCode));
					}
				}
			}
		});
		countrySpinner.setSelection(160);
		return rootView;
	}

	/**
	 * Returns true when a check failed and false when the form passed. setParams runs only on
	 * false.
	 */
	@Override
	public boolean checkParams() 
	{
		View focusView = null;
		boolean cancel = false;

		String fname = fnameET.getText().toString();
		String lname = lnameET.getText().toString();
		String email = emailET.getText().toString();
		String pass = passET.getText().toString();
		String phone = phoneET.getText().toString();

		String sex;
		// Any state other than the male button being checked, including no button checked, counts
		// as "f".
		if(sexRadioGroup.getCheckedRadioButtonId() == R.id.sexMale)
		{
			sex = "m";
		}
		else
		{
			sex = "f";
		}

		// Looks up the shown text. An unmapped entry (null) or the value "0" is rejected with a
		// toast. This check is separate from the field chain below, so its toast can appear
		// alongside a field error.
		String refMeans = StringArrays.HEARDFROM_VALUES.get(aboutUs.getSelectedItem().toString());
		if(refMeans == null || refMeans.equals("0"))
		{
			cancel = true;
			Toast.makeText(getActivity(), "Please tell us how you heard of Acme Health for Doctors", Toast.LENGTH_SHORT).show();
		}

		String ref = "";
		// The referral code is sent only when its field is shown; otherwise an empty string is
		// sent.
		if(refET.getVisibility() == View.VISIBLE)
		{
			ref = refET.getText().toString();
		}

		// Only the first failing field in this chain gets an error and focus. Later fields are not
		// checked until that one passes.
		if(TextUtils.isEmpty(fname))
		{
			cancel = true;
			focusView = fnameET;
			fnameET.setError("Required");
		}

		else if(TextUtils.isEmpty(lname))
		{
			cancel = true;
			focusView = lnameET;
			lnameET.setError("Required");
		}

		else if(TextUtils.isEmpty(email))
		{
			cancel = true;
			focusView = emailET;
			emailET.setError("Required");
		}
		else if(!Utils.isValidEmail(email))
		{
			cancel = true;
			focusView = emailET;
			emailET.setError("Something seems wrong with your email address");
		}

		else if(TextUtils.isEmpty(pass))
		{
			cancel = true;
			focusView = passET;
			passET.setError("Required");
		}

		else if(TextUtils.isEmpty(cpassET.getText().toString()))
		{
			cancel = true;
			focusView = cpassET;
			cpassET.setError("Required");
		}
		else if(!TextUtils.equals(passET.getText().toString(), cpassET.getText().toString()))
		{
			// A mismatch gets a toast rather than a field error, but focus still moves to the
			// confirm field.
			cancel = true;
			focusView = cpassET;
			Toast.makeText(getActivity(), "Password fields dont match", Toast.LENGTH_SHORT).show();
		}

		else if(TextUtils.isEmpty(phone))
		{
			cancel = true;
			focusView = phoneET;
			phoneET.setError("Something seems to be wrong with your phone number");
		}
		else
		{
			try
			{
				// The region code lets a national number parse without a leading "+". E164 then
				// gives "+", the calling code and the national digits with no spaces.
				phoneNumber = phoneNumberUtil.parse(phone, countryCode);
				if(phoneNumberUtil.isValidNumber(phoneNumber))
				{
					phone = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
				}
				else
				{
					cancel = true;
					focusView = phoneET;
					phoneET.setError("Something seems to be wrong with your phone number");
				}
			}
			catch (NumberParseException e)
			{
				// Text that cannot be parsed gets the same message as an invalid number.
				e.printStackTrace();
				cancel = true;
				focusView = phoneET;
				phoneET.setError("Something seems to be wrong with your phone number");

			}
		}

		if(cancel)
		{
			if(focusView != null)
			{
				focusView.requestFocus();
			}
		}
		else
		{
			// setParams reads positions 0 to 8, so this argument order must match the keys it
			// writes.
			setParams(fname, lname, email, phone, pass, sex, refMeans, ref, country);
		}
		return cancel;
	}

	@Override
	public void setParams(String... strings) 
	{
		// The positions are fixed: 0 first name, 1 last name, 2 email, 3 phone, 4 password, 5 sex,
		// 6 reference id, 7 referral code, 8 country. Existing keys are overwritten on each call.
		paramMap.put("first_name", strings[0]);
		paramMap.put("last_name", strings[1]);
		paramMap.put("email", strings[2]);
		paramMap.put("phone_number", strings[3]);
		paramMap.put("password", strings[4]);
		paramMap.put("sex", strings[5]);
		paramMap.put("reference_means_id", strings[6]);
		paramMap.put("referral_code", strings[7]);
		paramMap.put("country", strings[8]);
	}

	@Override
	public HashMap<String, String> getParams() 
	{
		return paramMap;
	}
}
