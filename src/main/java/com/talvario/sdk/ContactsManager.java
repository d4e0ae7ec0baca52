/*
 * Loads the device's contacts on a background thread into a SimpleContacts list, where each entry
 * carries a name, a lookup key, a DATA7 value, emails and phone numbers. The filter flags choose
 * between the Email table, the Phone table and the generic Data table. The rows come sorted by
 * display name and are grouped by consecutive contact id. Each value is classified as an email or
 * a phone by regex, and addLastContact flushes the collected values whenever the id changes and
 * once more at the end. The result is stored in contacts under the manager's lock, posted on the
 * event bus and passed to an optional callback.
 */
package com.talvario.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Patterns;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.PhoneNumber;
import com.talvario.sdk.types.SimpleContact;
import com.talvario.sdk.types.SimpleContacts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

public class ContactsManager extends AbstractManager {

    /**
     * Null until the first load finishes; each finished load replaces it while holding the
     * ContactsManager lock.
     */
    public SimpleContacts contacts = null;
    /**
     * Stays -1 until a load gets a cursor, then holds the lookup-key column index of the last
     * query.
     */
    public int lookupColumnIndex = -1;

    /**
     * Used only for the email-only and phone-only queries.
     */
    public static final String[] contactProjection = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.Contacts.LOOKUP_KEY, // Used for accessing the contact
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.Data.DATA7
    };

    /**
     * Used for the Data-table query when both filters or neither filter is set.
     */
    public String dataProjection[] = {
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA7,
            ContactsContract.Data.LOOKUP_KEY,
    };
    // projection, selections, expected field positions
    // specific to ContactsData with mimetypes for handling either emails or phones

    public ContactsManager(Model m) {
        super(m);
    }

    /**
     * Same as the four-argument form with no callback; completion is only visible through the bus
     * post or the contacts field.
     */
    public void loadContacts(boolean filterByEmail, boolean filterByPhone, String driverAccount) {
        loadContacts(filterByEmail, filterByPhone, driverAccount, null);
    }

    /**
     * Adds one contact built from the collected emails and phones if it passes the filters. With
     * only checkEmail set, the contact needs an email; with only checkPhone set, it needs a phone;
     * with neither flag set, any email or phone is enough. The lists are always cleared
     * afterwards, so the caller can reuse them for the next contact.
     */
    private void addLastContact(List<String> emails, List<PhoneNumber> phones, boolean checkEmail, boolean checkPhone, String name, String lookupKey, String photoUri,SimpleContacts contacts) {
        if (!emails.isEmpty() || !phones.isEmpty()) {
            if (checkEmail && !checkPhone && emails.isEmpty()) {
                CLog.v("ContactsManager","skipping contact last Contact: no email");
            } else if (checkPhone && !checkEmail && phones.isEmpty()) {
                CLog.v("ContactsManager","skipping contact last Contact: no phone");
            } else if (checkPhone && checkEmail && emails.isEmpty() && phones.isEmpty()) {
                CLog.v("ContactsManager","skipping contact last Contact: no phone or email");
            } else {
                CLog.v("ContactsManager","Adding contact: last Contact emails: " + emails.toString() + " phones: " + phones.toString());
                // The lists are copied because the same instances are cleared just below and
                // refilled for the next contact.
                contacts.add(new SimpleContact(name, lookupKey, new ArrayList<>(emails), new ArrayList<>(phones), photoUri));
            }
        } else {
            CLog.v("ContactsManager","skipping contact last Contact: no email or phone");
        }
        emails.clear();
        phones.clear();
    }

    /**
     * Each call starts its own thread, and concurrent loads each overwrite contacts as they
     * finish, so the last one to finish wins.
     */
    public void loadContacts(boolean filterByEmail, boolean filterByPhone, String driverAccount, final Callback<SimpleContacts> loadedCallback) {
        new Thread(new LoadContactsTask(filterByEmail, filterByPhone, driverAccount, loadedCallback)).start();
    }

    class LoadContactsTask implements Runnable {
        public final boolean checkEmail;
        public final boolean checkPhone;
        public final String driverAccount;
        public final Callback<SimpleContacts> loadedCallback;

        public LoadContactsTask(boolean filterByEmail, boolean filterByPhone, String driverAccount, Callback<SimpleContacts> loadedCallback) {
            this.checkEmail = filterByEmail;
            this.checkPhone = filterByPhone;
            this.driverAccount = driverAccount;
            this.loadedCallback = loadedCallback;
        }

        /**
         * Limits Data rows to email and phone mimetypes; it is used only in the combined-query
         * branch.
         */
        public String selection = ContactsContract.Data.MIMETYPE + " in (?, ?)";
        public String[] selectionArgs = {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};

        @Override
        public void run() {
            CLog.v("ContactsManager","LoadContactsTask");
            Cursor cur = null;
            // Get all contacts
            Uri contacts = ContactsContract.Contacts.CONTENT_URI;
            Context context = model.getContext();
            ContentResolver cr = context.getContentResolver();
            String sort = ContactsContract.Contacts.DISPLAY_NAME;

            // Selection and filter only if both are not set
            String where;
            // In email-only mode the Email table is queried and rows with a null or empty display
            // name are left out; the phone-only branch below does the same on the Phone table.
            if (checkEmail && !checkPhone) {
                where = "(("
                        + ContactsContract.Contacts.DISPLAY_NAME
                        + " NOTNULL) AND ("
                        + ContactsContract.Contacts.DISPLAY_NAME
                        + " != '' ))";
                cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, contactProjection, where, null, sort);
            } else if (!checkEmail && checkPhone) {
                where = "(("
                        + ContactsContract.Contacts.DISPLAY_NAME
                        + " NOTNULL) AND ("
                        + ContactsContract.Contacts.DISPLAY_NAME
                        + " != '' ))";
                cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactProjection, where, null, sort);
            } else {
                // Used when both filters or neither filter is set, so every email and phone row of
                // every contact is read.
                Uri dataUri = ContactsContract.Data.CONTENT_URI;
                cur = cr.query(dataUri,
                        dataProjection, selection, selectionArgs,
                        sort);

            }

            // Shared across every contact in this load: an email already taken by an earlier
            // contact is not added to a later one.
            Set<String> currentEmails = new HashSet<>();
            SimpleContacts simpleContacts = new SimpleContacts();

            if (cur != null) {
                try {
                    // dataProjectionData1 -> phone number
                    // dataProjectionData2 -> phone type
                    // dataProjectionAddress -> email address
                    int dataProjectionId, dataProjectionName, dataProjectionData1, dataProjectionAddress, dataProjectionData2, dataProjectionDisplayName;
                    // Build map of all names and phones/emails

                    dataProjectionId = cur.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                    dataProjectionName = cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                    dataProjectionData1 = cur.getColumnIndex(ContactsContract.Data.DATA1);
                    dataProjectionAddress = cur.getColumnIndex(ContactsContract.Data.DATA1);
                    dataProjectionData2 = cur.getColumnIndex(ContactsContract.Data.DATA2);
                    // The DATA7 column is read per row and passed on as the last argument of
                    // SimpleContact.
                    dataProjectionDisplayName = cur.getColumnIndex(ContactsContract.Data.DATA7);
                    int lookupIndex = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                    lookupColumnIndex = lookupIndex;

                    boolean isEmail;
                    boolean isPhone;
                    String value;

                    // -1 marks that no row has been seen yet, so the first row does not trigger a
                    // flush.
                    int lastContactId = -1;
                    int contactId;
                    String contactLookup = "";
                    String contactName = "";
                    String contactDisplayName = "";

                    List<String> emails = new ArrayList<>();
                    List<PhoneNumber> phones = new ArrayList<>();

                    while (cur.moveToNext()) {
                        contactId = cur.getInt(dataProjectionId);
                        value = cur.getString(dataProjectionData1);
                        String displayName = cur.getString(dataProjectionDisplayName);

                        // A null value is neither an email nor a phone and is never added.
                        if (value != null) {
                            Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(value);
                            isEmail = matcher.matches();
                            matcher = Patterns.PHONE.matcher(value);
                            isPhone = matcher.matches();
                        } else {
                            isEmail = false;
                            isPhone = false;
                        }

                        // DATA2 is read for every row, and only phone values keep it, as the
                        // PhoneNumber type.
                        int telephoneType = cur.getInt(dataProjectionData2);
                        String lookupKey = cur.getString(lookupIndex);
                        String name = cur.getString(dataProjectionName);

                        // Add the last set to the simpleContacts
                        if (lastContactId != contactId && lastContactId != -1) {
                            addLastContactFrom(ContactsManager.this,emails, phones, checkEmail, checkPhone, contactName, contactLookup, contactDisplayName, simpleContacts);
                        }

                        if ((value != null) && (value.replace(" ", "").length() != 0) && ((driverAccount == null) || (!value.contains(driverAccount)))) {
                            // If a value matches both patterns, it is treated as an email.
                            if (isEmail && !emails.contains(value)) {
                                if (!currentEmails.contains(value)) {
                                    emails.add(value);
                                    currentEmails.add(value);
                                }
                            } else if (isPhone && !phones.contains(new PhoneNumber(value, telephoneType)))
                                phones.add(new PhoneNumber(value, telephoneType));
                        }

                        // Saved so that the flush on the next id change, or the final one, uses
                        // this contact's details.
                        lastContactId = contactId;
                        contactLookup = lookupKey;
                        contactName = name;
                        contactDisplayName = displayName;
                    }

                    // Add the last items after the loop
                    addLastContactFrom(ContactsManager.this,emails, phones, checkEmail, checkPhone, contactName, contactLookup, contactDisplayName, simpleContacts);

                } finally {
                    // The cursor is closed even if reading a row throws.
                    cur.close();
                }
            }

            // Writes are made under the same monitor that any locked reader of contacts would use.
            synchronized (ContactsManager.this) {
                ContactsManager.this.contacts = simpleContacts;
            }
            // Posted even when the query returned no cursor, in which case the list is empty.
            BusProvider.bus.post(simpleContacts);
            if (loadedCallback != null) {
                loadedCallback.post(simpleContacts);
            }
        }
    }

    /**
     * Static bridge that forwards to the private addLastContact on the given manager; the task
     * calls it with its outer instance.
     */
    public static void addLastContactFrom(ContactsManager contactsManager, List emails, List phones, boolean checkEmail, boolean checkPhone, String name, String lookupKey, String photoId, SimpleContacts simpleContacts) {
        contactsManager.addLastContact(emails, phones, checkEmail, checkPhone, name, lookupKey, photoId, simpleContacts);
    }
}
