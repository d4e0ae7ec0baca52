/*
 * Wraps a friend list and answers whether a contact shares an email with any friend. contains
 * builds the email set through prepare on first use and reuses it afterwards, so friends added
 * later are missed unless prepare is called again.
 */
package com.talvario.sdk.types;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppFriends extends AppServerResponse {
    public List<AppFriend> friends;
    public Set<String> emails;

    public AppFriends(List<AppFriend> friends) {
	    this.friends = friends;
    }

    /**
     * Returns true at the first contact email found in the set; emails are compared exactly, so a
     * difference in case does not match.
     */
    public boolean contains(SimpleContact contact) {
        if (contact.emails == null || contact.emails.size() == 0) {
        	// not much point in checking user with no email
	        return false;
        }
        if (emails == null) {
        	prepare();
        }
        for (String email : contact.emails) {
        	if (emails.contains(email)) {
		        return true;
	        }
        }
        return false;
    }

    /**
     * Prepare friends for fast lookup later.
     */
    public void prepare() {
    	emails = new HashSet<>();
    	if (friends == null) {
    		return;
	    }
    	for (AppFriend friend : friends) {
    		if (friend.email != null) {
			    emails.add(friend.email);
		    }
	    }
    }

    public int size() {
    	return friends.size();
    }

	@Override
	public String toString() {
		return "AppFriends{" +
				"friends=" + friends +
				"} " + super.toString();
	}
}
