/*
 * Builds one page of a configurable registration form and controls its Continue button.
 * initHashMap creates every possible field keyed by name, then displayViews adds the header layout
 * and calls parseAndProcessInputs, which reads the current page's string array. Each entry in that
 * array becomes a Continue-button setting, a section header or footer, a clickable text or a field
 * through activateClass. After that, displayViews links each field to the neighbors it names and
 * sets arrFilled. Text changes then revalidate every field and toggle the button, and
 * continueButtonAction either moves to the next page or sends the shared Profile to the account
 * manager.
 */
package com.talvario.drivewell.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.registrationFields.ActivationCodeField;
import com.talvario.drivewell.app.registrationFields.DOBField;
import com.talvario.drivewell.app.registrationFields.DialogAgeField;
import com.talvario.drivewell.app.registrationFields.DialogDriveForWorkField;
import com.talvario.drivewell.app.registrationFields.DialogMilitaryField;
import com.talvario.drivewell.app.registrationFields.DriverLicenseField;
import com.talvario.drivewell.app.registrationFields.EmailField;
import com.talvario.drivewell.app.registrationFields.EnrollmentCodeField;
import com.talvario.drivewell.app.registrationFields.FirstNameField;
import com.talvario.drivewell.app.registrationFields.GroupIdField;
import com.talvario.drivewell.app.registrationFields.IDField;
import com.talvario.drivewell.app.registrationFields.LocalChapterField;
import com.talvario.drivewell.app.registrationFields.NamePrimaryField;
import com.talvario.drivewell.app.registrationFields.NameSecondaryField;
import com.talvario.drivewell.app.registrationFields.PhoneNumberField;
import com.talvario.drivewell.app.registrationFields.PolicyNumberField;
import com.talvario.drivewell.app.registrationFields.RegistrationTokenField;
import com.talvario.drivewell.app.registrationFields.TOSAcceptanceField;
import com.talvario.drivewell.app.registrationFields.UsernameField;
import com.talvario.drivewell.app.registrationFields.VehicleRegistrationField;
import com.talvario.drivewell.app.registrationFields.ZipField;
import com.talvario.drivewell.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.Profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Receives text-change callbacks for the fields and enables the Continue button only while every
 * required field is valid.
 */
public class RegistrationHelper implements TextWatcher, View.OnFocusChangeListener {
	
	public int headerLayoutId;
	/**
	 * Fields activated on the current page, in the order the page array lists them; validation,
	 * neighbor linking and profile filling all walk this list.
	 */
	public ArrayList<RegistrationField> arr = new ArrayList<RegistrationField>();
	
	public View mFragmentView;
	public StandardButtonHelper mButton;
	public RelativeLayout mErrorLayout;
	/**
	 * Holds every available field, keyed by the name a page array uses; filled by initHashMap and
	 * read by activateClass.
	 */
	public HashMap<String, RegistrationField> map;
	public RegistrationFragment registrationFragment;
	public Context context;
	public EmailField emailField;
	public Profile p = new Profile();
	public Typeface defaultTypeface;
	/**
	 * Set only at the end of displayViews; until then checkFields, onTextChanged and
	 * notifyFieldsOnFocusChanged return without doing anything.
	 */
	public boolean arrFilled = false;
	public String nextPageName;
	public ContinueActions continueAction;
	public String nextFragmentTag;

	/**
	 * Only the fields activated on this page, keyed by name, for lookup through
	 * getRegFieldFromName.
	 */
	public HashMap<String, RegistrationField> fieldMap = new HashMap<String, RegistrationField>();
	
	public boolean noPreregister = false;
	
	/**
	 * Chooses what continueButtonAction does once the page's continue entry has been parsed.
	 */
	enum ContinueActions {

		NONE(0), PREREGISTER(1), REGISTER(2);
		
		public int actionNumber; 
		
		private ContinueActions(int number){
			actionNumber = number;
		}

	}

	/**
	 * The Profile passed in replaces the one created at the field initializer, so fields and the
	 * account manager all work on the caller's object. The typeface comes from an asset whose path
	 * is the default_font string.
	 */
	public RegistrationHelper(Context _context, View _mView, StandardButtonHelper _mButton, RelativeLayout _mErrorLayout, RegistrationFragment fragment, Profile p) {
		context = _context;
		mFragmentView = _mView;
		mButton = _mButton;
		mErrorLayout = _mErrorLayout;
		registrationFragment = fragment;
		emailField = null;
		this.p = p;
		defaultTypeface = Typeface.createFromAsset(_context.getAssets(), _context.getString(R.string.default_font));
	}
	
	/*
	 * init the hashmap 
	 * */
	public void initHashMap() {
		
		map = new HashMap<String, RegistrationField>();
		
		LayoutInflater mInflater = LayoutInflater.from(context);
		LinearLayout mLayout = (LinearLayout) mFragmentView.findViewById(R.id.registerLayout);
		
		map.put("username", new UsernameField("username", context, mLayout, mInflater, this));
		map.put("email", new EmailField("email", context, mLayout, mInflater, this));
		map.put("regToken", new RegistrationTokenField("regToken", context, mLayout, mInflater, this));
		map.put("activationCode", new ActivationCodeField("activationCode", context, mLayout, mInflater, this));
		map.put("enrollmentCode", new EnrollmentCodeField("enrollmentCode", context, mLayout, mInflater, this));
		map.put("dob", new DOBField("dob", context, mLayout, mInflater, this));
		map.put("namePrimary", new NamePrimaryField("primary", context, mLayout, mInflater, this));
		map.put("firstName", new FirstNameField("primary", context, mLayout, mInflater, this));
		map.put("nameSecondary", new NameSecondaryField("secondary", context, mLayout, mInflater, this));
		map.put("phoneNumber", new PhoneNumberField("phone", context, mLayout, mInflater, this));
		map.put("id", new IDField("id", context, mLayout, mInflater, this));
		map.put("groupId", new GroupIdField("groupId", context, mLayout, mInflater, this));
		map.put("policyNumber", new PolicyNumberField("policyNumber", context, mLayout, mInflater, this));
		map.put("zip", new ZipField("zip", context, mLayout, mInflater, this));
		map.put("driverLicense", new DriverLicenseField("driverLicense", context, mLayout, mInflater, this));
		map.put("vehicleRegistration", new VehicleRegistrationField("vehicleRegistration", context, mLayout, mInflater, this));
		map.put("localChapter", new LocalChapterField("localChapter", context, mLayout, mInflater, this));
		
		map.put("militaryStatusDialog", new DialogMilitaryField("dialog", context, mLayout, mInflater, this));
		map.put("ageDialog", new DialogAgeField("dialog", context, mLayout, mInflater, this));
		map.put("driveForWorkDialog", new DialogDriveForWorkField("dialog", context, mLayout, mInflater, this));
		
		// The context is cast to DwApp here, so this method requires a context of that type.
		map.put("tosAcceptanceField", new TOSAcceptanceField((DwApp)context, "tosAcceptanceField", mLayout, mInflater, this));
	}

	/*
	 * process section headers and footers
	 * */
	private void processSectionHeader(String text, String type) {
		LinearLayout mlayout = (LinearLayout) mFragmentView.findViewById(R.id.registerLayout);
		LayoutInflater mInflater = LayoutInflater.from(context);

		RelativeLayout relLayout;
		TextView tv;

		if (type.equals("sectionHeader")) {
			relLayout = (RelativeLayout) mInflater.inflate(R.layout.section_header, null, false);
			tv = (TextView) relLayout.findViewById(R.id.tvSectionHeader);
		} else {
			relLayout = (RelativeLayout) mInflater.inflate(R.layout.section_footer, null, false);
			tv = (TextView) relLayout.findViewById(R.id.tvSectionFooter);
		}

		// A style with no text attribute still adds an empty header or footer view.
		if (tv != null && text != null) 
			tv.setText(text);

		mlayout.addView(relLayout);
	}

	/**
	 * The background and text come from indexes 0 and 1, in ATTRS_CONTINUE order. The same style
	 * is then used as the text appearance, and the default typeface is applied last so it replaces
	 * any typeface the style sets. A style name with no matching resource changes nothing.
	 */
	private void setContinueButtonStyleAttributes(String continueStyle) {
		int[] ATTRS_CONTINUE = new int[] {
				android.R.attr.background, R.attr.text
		};
		
		int continueStyleId = getResource(continueStyle, "style");

		if (continueStyleId != 0) {
			TypedArray a = context.obtainStyledAttributes(continueStyleId, ATTRS_CONTINUE);
			RelativeLayout rl = (RelativeLayout) mFragmentView.findViewById(R.id.register_button);
			TextView tv = (TextView) mFragmentView.findViewById(R.id.standardButtonText);
			rl.setBackground(a.getDrawable(0));
			tv.setText(a.getString(1));
			tv.setTextAppearance(context, continueStyleId);
			tv.setTypeface(defaultTypeface);
			a.recycle();
		}
	}

	/**
	 * Only views whose layout params support margins are changed; for any other view this does
	 * nothing.
	 */
	private void setMargins (View v, int left, int top, int right, int bottom) {
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(left, top, right, bottom);
			v.requestLayout();
		}
	}

	/**
	 * Precondition: fieldName must be a key added in initHashMap, because the lookup result is
	 * used without a null check. The TypedArray indexes follow the ATTRS_FIELDS order in
	 * parseAndProcessInputs, so index 6 is the focus attribute, read here as the string array of
	 * neighbor names, and index 4 (fieldFooter) is read as hint.
	 */
	public void activateClass(String fieldName, TypedArray a, boolean showDefaultValue, boolean needToValidate, int marginTop) {
		// read the style attributes
		Drawable drawableLeft = a.getDrawable(0);
		String dialogBoxTitle = a.getString(1);
		String dialogText = a.getString(2);
		String[] dialogValues = new String[0];
		// A resource id of 0 means the attribute is absent, so dialogValues stays an empty array
		// rather than null.
		int dialogId = a.getResourceId(3, 0);
		if (dialogId != 0) 
			dialogValues = context.getResources().getStringArray(dialogId);
		String hint = a.getString(4);
		String fieldHeader = a.getString(5);
		String[] neighborStrings = new String[0];
		int nsId = a.getResourceId(6, 0);
		if (nsId != 0) 
			neighborStrings = context.getResources().getStringArray(nsId);
		boolean hideWithFacebook = a.getBoolean(7, false);
		Drawable drawableIcon = null;
		int dId = a.getResourceId(8, 0);
		if (dId != 0)
			drawableIcon = context.getResources().getDrawable(dId);
		boolean isOptional = a.getBoolean(9, false);
		boolean showLineAboveFooter = a.getBoolean(10, false);
		String type = a.getString(11);
		Drawable fieldDrawable = a.getDrawable(12);
		
		// apply them to the field
		RegistrationField rField = map.get(fieldName);
		rField.setHideWithFacebook(hideWithFacebook);
		rField.setFieldName(fieldName);
		rField.setNeighborStrings(neighborStrings);
		rField.setFieldHeader(fieldHeader);
		rField.setFieldFooter(hint);
		// The icon is applied only when there is no left drawable, so a style that sets both shows
		// the left drawable.
		if (drawableLeft == null)
			rField.setIcon(drawableIcon);
		if (fieldDrawable != null)
			rField.setDrawableRight(fieldDrawable);
		if (drawableLeft != null)
			rField.setDrawableLeft(drawableLeft);
		rField.setOptional(isOptional);
		if (showLineAboveFooter)
			rField.setShowLineAbove(true);//if showLineAboveFooter is true, then show it
		// Dialog values, the default-value flag, the validation flag, the top margin and the
		// profile are passed only to fields whose style type is "dialogField". For these fields
		// the left drawable is set even when it is null.
		if ("dialogField".equals(type)) {
			rField.setDialogBoxTitle(dialogBoxTitle);
			rField.setDialogText(dialogText);
			rField.setDialogValues(dialogValues);
			rField.setDrawableLeft(drawableLeft);
			rField.setShowDefaultValue(showDefaultValue);
			rField.setNeedValidation(needToValidate);
			rField.setMarginTop(marginTop);
			rField.setProfile(p);
		}

		// if the field is set to hide with facebook, then we don't add the view
		if (!rField.hideFieldWithFacebook())
			rField.inflateField();
		
		// A field hidden with Facebook is still added to arr and fieldMap, so it takes part in
		// validation and profile filling.
		arr.add(rField);
		fieldMap.put(fieldName, rField);
		
		// Remembered so facebookPopulate and clickable texts created later in the page can reach
		// the email field.
		if (rField.getType().equals("email"))
			emailField = (EmailField) rField;
	}

	/*
	 * If UI is done filling the fields and populating them, then we call this function
	 * Essentially, we make sure that the individual ArrayLists in each arr
	 * are populated as well
	 */
	public void displayViews() {
		LayoutInflater mInflater = LayoutInflater.from(context);
		
		LinearLayout mlayout = (LinearLayout) mFragmentView.findViewById(R.id.registerLayout);
		RelativeLayout rl = (RelativeLayout) mInflater.inflate(headerLayoutId, null, false);
		mlayout.addView(rl);

		// this call inflates the views of the current page and
		// places them inside the fragment
		parseAndProcessInputs();

		for (RegistrationField regField : arr) {

			String namesArr[] = regField.getNeighborStrings();

			ArrayList<RegistrationField> tempArr = new ArrayList<RegistrationField>();

			// using the neighbor names of this field, find fields with
			// a matching name
			Iterator<RegistrationField> it = arr.iterator();
			while (it.hasNext()) {
				RegistrationField otherField = it.next();

				// A field with no neighbor names keeps an empty list, and the inner loop adds
				// nothing.
				if (namesArr.length > 0) {
					/*
					 * for each of the field in arr, check the name of the
					 * field for loop through the namesArr to find if we
					 * have similar field
					 */
					String fieldname = otherField.getFieldName().toString().trim();
					if (Arrays.asList(namesArr).contains(fieldname)) 
						tempArr.add(otherField);
				}
			}

			/*
			 * at this point tempArr contains all the fields that
			 * we have specified will be able to talk with it.
			 */
			regField.setNeighbors(tempArr);
		}
		
		arrFilled = true;
	}

	/**
	 * Precondition: the current page name must name a string-array resource. Each entry of that
	 * array is handled in the order it appears, so the form shows fields in array order.
	 */
	public void parseAndProcessInputs() {
		LayoutInflater mInflater = LayoutInflater.from(context);

		String currentPage = registrationFragment.getCurrentPageName();
		CLog.v("RegistrationFragment", "Page Value: " + currentPage);

		int pageTogetherStringId = getResource(currentPage, "array");

		String[] items = context.getResources().getStringArray(pageTogetherStringId);
		for (String containerString: items) {
			
			//we just have to figure out which type of style it is
			if (containerString.length() > 8 && containerString.substring(0,8).equals("continue")) {
				//then we parse the string further and do what we need
				String splitStrings[] = containerString.split("_");
				setContinueButtonStyleAttributes(splitStrings[0]);
				setContinueAction(splitStrings[1]);
				nextPageName = splitStrings[2];
				setNextFragmentTag();
			}
			
			//this way, we check to see if it is a sectionheader or footer
			int[] ATTRS_TYPE = new int[] {R.attr.type};
			String type = null;
			TypedArray a;
			
			// An entry that is not a style name leaves type null, falls to the field branch and is
			// skipped there because its style id is 0.
			if (getResource(containerString, "style") != 0) {
				a = context.obtainStyledAttributes(getResource(containerString, "style"), ATTRS_TYPE);
				type = a.getString(0);
				a.recycle();
			}
			
			if (type != null && (type.equals("sectionHeader") || type.equals("sectionFooter"))) {
				int[] SECTION_ATTRS = new int[] {android.R.attr.text};

				int styleId = getResource(containerString, "style");
				if (styleId != 0) {
					a = context.obtainStyledAttributes(styleId, SECTION_ATTRS);
					String sectionText = a.getString(0);
					processSectionHeader(sectionText, type);
					a.recycle();
				}
			} 
			else if (type != null && type.equals("clickableTv")) {
                // The indexes used below follow this array: 0 hideWithFacebook, 1 marginBottom, 2
                // marginTop, 3 positionBelowButton, 4 text, 5 tvType, 6 url. The top and bottom
                // margins default to 30 pixels.
                int[] ATTRS_CLICKABLETV = new int[] {R.attr.hideWithFacebook, R.attr.marginBottom, R.attr.marginTop, R.attr.positionBelowButton, R.attr.text, R.attr.tvType, R.attr.url};
                		
				int styleId = getResource(containerString, "style");
				if (styleId != 0) {
					a = context.obtainStyledAttributes(styleId, ATTRS_CLICKABLETV);
					// emailField is passed as it stands at this point, so it is still null unless
					// an email field came earlier in the page array.
					ClickableTv clickableTv = new ClickableTv(a.getString(5), a.getResourceId(4, 0), a.getString(4), a.getString(6), a.getBoolean(3, true), a.getBoolean(0, false), context, registrationFragment, emailField, mInflater, mFragmentView);
					setMargins(clickableTv.getTv(), 0, a.getDimensionPixelSize(2, 30), 0, a.getDimensionPixelSize(1, 30));
					a.recycle();
				}
            }
            //in the case of a field
			else {
				int[] ATTRS_FIELDS = new int[] {
						android.R.attr.drawableLeft, R.attr.dialogBoxTitle, R.attr.dialogText, R.attr.dialogValues, R.attr.fieldFooter, R.attr.fieldHeader, R.attr.focus, R.attr.hideWithFacebook,
						R.attr.icon, R.attr.isOptional, R.attr.showLineAbove, R.attr.type, android.R.attr.drawableRight
				};
				
				int defaultResourceId = getResource(containerString, "style");
				if (defaultResourceId != 0) {
					a = context.obtainStyledAttributes(defaultResourceId, ATTRS_FIELDS);
					
					int[] ATTRS_DEFAULT = new int[] {
							R.attr.showDefaultValue
					};
					
					int[] ATTRS_VALIDATE = new int[] {
							R.attr.isNeedValidation
					};
					
					int[] ATTRS_MARGIN_TOP = new int[] {
							R.attr.marginTop
					};

					// These three attributes are read through separate TypedArrays. Defaults when
					// absent: show the default value, do not validate, and a top margin of 0.
					boolean showDefaultValue = true;
					boolean needToValidate = false;
					int marginTop = 0;

					TypedArray extraAttrs = context.obtainStyledAttributes(getResource(containerString, "style"), ATTRS_DEFAULT);
					showDefaultValue = extraAttrs.getBoolean(0, true);//default is to show default value
					extraAttrs.recycle();
					extraAttrs = context.obtainStyledAttributes(getResource(containerString, "style"), ATTRS_VALIDATE);
					needToValidate = extraAttrs.getBoolean(0, false);//default is to not validate the entries
					extraAttrs.recycle();
					extraAttrs = context.obtainStyledAttributes(getResource(containerString, "style"), ATTRS_MARGIN_TOP);
					marginTop = extraAttrs.getDimensionPixelSize(0, 0);//default is 0
					extraAttrs.recycle();
					activateClass(containerString, a, showDefaultValue, needToValidate, marginTop);
					a.recycle();
				}
			}
		}
	}

	/**
	 * Matching ignores case, and any value other than "none" or "preregister", including an
	 * unknown word, selects REGISTER.
	 */
	public void setContinueAction(String actionName) {
		if (actionName.toLowerCase().equals("none"))
			continueAction = ContinueActions.NONE;
		else if (actionName.toLowerCase().equals("preregister"))
			continueAction = ContinueActions.PREREGISTER;
		else
			continueAction = ContinueActions.REGISTER;
	}
	
	public String getNextPageName() {
		return nextPageName;
	}

	/**
	 * Lookup order: a page name the activity can build a fragment for is used as the tag itself.
	 * Otherwise "none" (any case) selects RegisterTermsFragment, and every other name selects
	 * RegistrationFragment. Requires nextPageName to be set, which the continue entry does first.
	 */
	public void setNextFragmentTag() {
		if (registrationFragment.mActivity.getNewFragment(nextPageName) != null) //found in mapping, so set nextFragmentTag to nextPageName
			nextFragmentTag = nextPageName;
		else if (nextPageName.toLowerCase().equals("none")) //go to terms and conditions
			nextFragmentTag = "RegisterTermsFragment";
		else
			nextFragmentTag = "RegistrationFragment"; 
	}
	
	public String getNextFragmentTag() {
		return nextFragmentTag;
	}

	public void setHeaderLayoutId(int headerLayoutId) {
		this.headerLayoutId = headerLayoutId;
	}

	/**
	 * Returns 0 for a null or empty name without a lookup. getIdentifier also returns 0 when no
	 * resource has that name, which callers treat as absent.
	 */
	public int getResource(String name, String type) {
		if (name==null || name.equals("")) 
			return 0;
		
		int resourceId = context.getResources().getIdentifier(name, type, context.getPackageName());

		return resourceId;
	}

	/**
	 * Skipping runs exactly the same path as pressing Continue.
	 */
	public void skipAction(Model model) {
		continueButtonAction(model);
	}

	/**
	 * PREREGISTER sends a preregister only when explicit terms acceptance is configured; otherwise
	 * it registers like REGISTER. The button is put into its loading state in every branch, NONE
	 * included.
	 */
	public void continueButtonAction(Model model) {
		boolean explicitTerms = context.getResources().getBoolean(R.bool.explicitTermsAndConditionsAcceptance);

		/*
		 * We decide to jump to the next page, preregister or register depending on the configuration.
		 */

		//don't need to check for nextPageName just jump to next page
		if (continueAction == ContinueActions.NONE) {
			registrationFragment.jumpToNextPage();
		}
		
		else if (continueAction == ContinueActions.PREREGISTER && explicitTerms) {
			model.getAccountManager().preregister(p, null);
		}
		
		else {
			model.getAccountManager().register(p, null);
		}
		
		mButton.setLoading(true);
	}

	/**
	 * Runs only when the email field exists, is not hidden with Facebook and the profile holds a
	 * non-empty email. Neighbors are notified before focus is cleared so they can autofill from
	 * the new value.
	 */
	public void facebookPopulate() {
		// fill the email field from the profile, unless the field
		// is hidden with facebook

		if (emailField != null && p != null && p.email != null && !p.email.toString().equals("") && !emailField.hideFieldWithFacebook()) {
			emailField.mEmailEditText.setText(p.email);
			notifyFieldsOnFocusChanged(emailField, p.email);
			emailField.mEmailEditText.clearFocus();
		}
	}

	/**
	 * Same rule as onTextChanged: a custom validity result, when present, overrides isValid. An
	 * optional field that is empty never blocks the button. One invalid field leaves the button
	 * disabled. The error layout is hidden even before the page is built.
	 */
	public void checkFields() {
		mErrorLayout.setVisibility(View.GONE);

		if (!arrFilled)
			return;

		boolean enableIt = true;

		for (RegistrationField regField : arr) {
			
			boolean valid = false;
			if (regField.isValidCustom() != null)
				valid = regField.isValidCustom();
			else 
				valid = regField.isValid();
			
			if (regField.isOptional() && regField.isEmpty()) {
				//don't do anything b/c we see that we have an empty field that is marked optional
			}
			else if (!valid) {
				enableContinueButton(false);
				enableIt = false;
			}
		}

		if (enableIt) 
			enableContinueButton(true);
	}

	public void enableContinueButton(boolean enabled) {
		mButton.setEnabled(enabled);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {

	}

	/**
	 * Passes the field and its text to each neighbor found in displayViews; a field with no
	 * neighbors notifies no one.
	 */
	public void notifyFieldsOnFocusChanged(RegistrationField field, String fieldText) {
		if (!arrFilled)
			return;

		// we iterate through all the neighbors of this field and
		// let each of them autofill from it
		for (RegistrationField rf : field.getNeighbors()) {
			rf.processFocusAutofill(field, fieldText);
		}

	}

	@Override
	public void afterTextChanged(Editable editable) {

	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {

	}

	/**
	 * Revalidates the whole page on every keystroke in any field. Example: a required empty email
	 * and an optional empty zip leave the button disabled because of the email alone.
	 */
	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		mErrorLayout.setVisibility(View.GONE);

		if (!arrFilled)
			return;

		boolean enableIt = true;

		for (RegistrationField regField : arr) {
			
			boolean valid = false;
			if (regField.isValidCustom() != null)
				valid = regField.isValidCustom();
			else 
				valid = regField.isValid();

			if (regField.isOptional() && regField.isEmpty()) {
				//don't do anything b/c we see that we have an empty field that is marked optional
			}
			else if (!valid) {
				enableContinueButton(false);
				enableIt = false;
			}
		}

		if (enableIt) 
			enableContinueButton(true);
	}

	/**
	 * A field that reports it already wrote its value into the profile is skipped, so its value is
	 * not written a second time.
	 */
	public void fillAllProfileObjects() {
		
		for (RegistrationField field : arr) {
			boolean toFill = field.didFillProfile(p);
			
			if (toFill)
				continue; //already filled individually, so we skip this
			
			field.fillProfile(p);
		}
	}	
	
	/**
	 * The bundle carries the shared profile under "profile" and the next page under
	 * "nextPageName".
	 */
	public Bundle getProfileBundle() {
		Bundle bd = new Bundle();
		bd.putParcelable("profile", p);
		bd.putString("nextPageName", nextPageName);
		
		return bd;
	}
	
	/**
	 * Returns null for a name not activated on this page, even if initHashMap created a field for
	 * it.
	 */
	public RegistrationField getRegFieldFromName(String name) {
		return fieldMap.get(name);
	}
}
