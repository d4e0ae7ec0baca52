package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts loaded from the address book, in load order.
 */
public class SimpleContacts {
    public final List<SimpleContact> contactList = new ArrayList<>();

    public SimpleContacts() {
    }

    public void add(SimpleContact contact) {
        contactList.add(contact);
    }

    public void addAll(List<SimpleContact> contacts) {
        contactList.addAll(contacts);
    }

    public SimpleContact get(int index) {
        return contactList.get(index);
    }

    public int size() {
        return contactList.size();
    }

    @Override
    public String toString() {
        return "SimpleContacts{size=" + contactList.size() + '}';
    }
}
