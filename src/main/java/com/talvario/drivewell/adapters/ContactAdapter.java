/*
 * Backs a contact picker list whose rows pair a contact with a check box, kept in step with a
 * comma-separated email text field. initContacts loads the master list once into both the adapter
 * and mContacts. The Filter narrows the shown rows to contacts whose name or any email contains
 * the typed text, always searching mContacts. Checking a row adds the contact to checkedContacts
 * and appends its first email to the field; unchecking removes both. Change notifications are
 * turned off, so within this class the list view is told of changes only in publishResults.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;
import com.talvario.drivewell.app.InviteFriendsFragment;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.sdk.AppAnalyticsManager;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.SimpleContact;
import com.talvario.sdk.types.SimpleContacts;

import app.helpers.Helpers;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class ContactAdapter extends ArrayAdapter<SimpleContact> {

    public static final String TAG = "ContactAdapter";
    public final LayoutInflater mInflater;
    public final Resources mResources;
    /**
     * Contacts whose boxes are ticked. Membership follows SimpleContact's equals and hashCode, and
     * it survives filtering because getView reads it back for every row it binds.
     */
    public HashSet<SimpleContact> checkedContacts;
    /**
     * Full, unfiltered contact list that every filter pass searches; the adapter's own items hold
     * only the current matches.
     */
    public SimpleContacts mContacts;
    public EditText mEmailInput;
    public AppAnalyticsManager mAnalyticsManager;
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDw.INVITE_CONTACTS;
    /**
     * Guards initContacts so that later calls are ignored.
     */
    public boolean contactsLoaded = false;

    public InviteFriendsFragment fragment;

    public ContactAdapter(InviteFriendsFragment fragment) {
        super(fragment.getActivity(), R.layout.contacts_item);
        this.fragment = fragment;
        mResources = fragment.getResources();

        mEmailInput = (EditText) fragment.getView().findViewById(R.id.email_input);
        mInflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContacts = new SimpleContacts();
        checkedContacts = new HashSet<>();
        mAnalyticsManager = ((DwApplication) fragment.getActivity().getApplication()).getAnalyticsManager();
        // With notify-on-change off, clear, add and addAll do not refresh the list by themselves,
        // so publishResults' clear-then-addAll is not drawn as an empty list in between.
        setNotifyOnChange(false);//only notify when we want it
    }

    public HashSet<SimpleContact> getCheckedContacts(){
        return checkedContacts;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; Android runs performFiltering off the main thread
        // and publishResults on it.
        Filter filter = new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                String pattern = constraint.toString();
                // An empty constraint yields mContacts itself, so the results are the master
                // list's own contactList.
                SimpleContacts simpleContacts = filterContacts(pattern);
                List<SimpleContact> contactList = simpleContacts.contactList;
                FilterResults results = new FilterResults();
                results.values = contactList;
                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                ContactAdapter.this.clear();
                List<SimpleContact> contacts = (List<SimpleContact>) results.values;
                ContactAdapter.this.addAll(contacts);
                // Posts TRUE on the bus when any contact matches and FALSE when none do.
                if(contacts.size() > 0){
                    BusProvider.bus.post(Boolean.TRUE);
                }else{
                    BusProvider.bus.post(Boolean.FALSE);
                }
                ContactAdapter.this.notifyDataSetChanged();
            }
        };
        return filter;
    }

    private SimpleContacts filterContacts(String subSequence) {
        SimpleContacts results;
        subSequence = subSequence.toLowerCase();
        results = new SimpleContacts();
        SimpleContact contact;
        CLog.d(TAG, Helpers.newBuilder("substring length: ").append(subSequence.length()).toString());
        if(subSequence.length() == 0) {
            results = mContacts;
        } else {
            for (int i = 0; i < mContacts.size(); i++) {
                contact = mContacts.get(i);
                if (!contact.displayName.toLowerCase().contains(subSequence)) {
                    for (int j = 0; j < contact.emails.size(); j++) {
                        if (contact.emails.get(j).toLowerCase().contains(subSequence)) {
                            results.add(contact);
                            break;
                        }
                    }
                } else {
                    results.add(contact);
                }

            }
        }
        return results;
    }


    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Holder holder;
        final SimpleContact contact = getItem(position);

        // A view is inflated when none is recycled or the recycled one carries no Holder tag;
        // otherwise its cached children are reused.
        if (view == null || view.getTag() == null) {
            view = mInflater.inflate(R.layout.contacts_item, parent, false);
            holder = new Holder();
            holder.name = (TextView) view.findViewById(R.id.contact_name);
            holder.email = (TextView) view.findViewById(R.id.contact_email);
            holder.checkBox = (CheckBox) view.findViewById(R.id.contact_checkbox);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
            // The old listener is detached before setChecked below; otherwise restoring the box
            // for this row would fire the previous row's listener and edit the email field for the
            // wrong contact.
            holder.checkBox.setOnCheckedChangeListener(null);
        }

        holder.checkBox.setChecked(checkedContacts.contains(contact));
        holder.name.setText(contact.displayName);
        // Only the first email is shown; it is also the one the check box adds to or removes from
        // the field.
        if (contact.emails != null && contact.emails.size() != 0) {
            holder.email.setText(contact.emails.get(0));
        }

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                String emails = mEmailInput.getText().toString();
                if (isChecked) {
                    mAnalyticsManager.logTap(SCREEN
                            , mResources.getString(R.string.analytics_action_select_contact)
                            , null);
                    checkedContacts.add(contact);
                    CLog.d(TAG, "checkedContacts: " + checkedContacts);
                    int idxLastComma = emails.lastIndexOf(",");
                    if (idxLastComma != -1) {
                        String upToLastComma = emails.substring(0, idxLastComma+1) + " ";
                        // If only whitespace follows the last comma, nothing was being typed, so
                        // the filter is left alone.
                        if (!emails.trim().equals(upToLastComma.trim())) {
                            //manually reset filter
                            ContactAdapter.this.getFilter().filter("");
                            emails = upToLastComma;
                        }
                    } else {
                        // With no comma, the whole field counts as a search term: it is discarded
                        // and the filter is cleared.
                        emails = "";
                        //manually reset filter
                        ContactAdapter.this.getFilter().filter("");
                    }
                    mEmailInput.setText(Helpers.newBuilder(emails).append(contact.emails.get(0)).append(", ").toString());
                    // Puts the cursor at the end: the prefix length plus the email length plus the
                    // two characters of ', '.
                    mEmailInput.setSelection(emails.length() + contact.emails.get(0).length() + 2);
                } else {
                    mAnalyticsManager.logTap(SCREEN
                            , mResources.getString(R.string.analytics_action_deselect_contact)
                            , null);
                    checkedContacts.remove(contact);
                    CLog.d(TAG, "checkedContacts: " + checkedContacts);
                    emails = emails.replaceAll("(?<![^,\\s])" + Pattern.quote(contact.emails.get(0)) + ", ", "");
                    // A leading comma left after removal is stripped together with the character
                    // that follows it.
                    if (emails.length() > 0 && emails.charAt(0) == ',') {
                        emails = emails.substring(2);
                    }
                    mEmailInput.setText(emails);
                    mEmailInput.setSelection(mEmailInput.getText().length());
                }
            }
        });
        return view;
    }


    // Loads the contacts only once, dropping those without a first email
    public void initContacts(List<SimpleContact> contacts){
        // The caller's list is itself modified, because removal goes through its iterator. What
        // remains guarantees that emails.get(0) is usable in getView's listener.
        if(!contactsLoaded) {
            Iterator<SimpleContact> iterator = contacts.iterator();
            while (iterator.hasNext()) {
                SimpleContact c = iterator.next();
                if (c.emails == null || c.emails.size() == 0 || TextUtils.isEmpty(c.emails.get(0))) {
                    iterator.remove();
                }
            }
            // Contacts go both into the adapter's shown items and into mContacts, the source the
            // filter searches.
            addAll(contacts);
            mContacts.addAll(contacts);
            contactsLoaded = true;
        }
    }

    /**
     * Caches a row's child views in the view tag, so getView avoids repeated findViewById lookups.
     */
    static class Holder {
        public TextView email;
        public TextView name;
        public CheckBox checkBox;
    }
}
