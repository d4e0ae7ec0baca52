package com.talvario.sdk.types;

/**
 * What the app chooses for the SDK model (built with chained setters by the application).
 */
public class ModelConfiguration {
    public Class<?> serviceClass;
    public boolean sendUsersInitialLocation = false;
    public boolean enableAddFriends = false;
    public boolean sharingWithFbAutoFriendsDefault = false;
    public TelematicsServiceListener listener;

    public ModelConfiguration() {
    }

    /**
     * The service class that records trips.
     */
    public ModelConfiguration setServiceClass(Class<?> serviceClass) {
        this.serviceClass = serviceClass;
        return this;
    }

    /**
     * Whether the user's first location is sent to the server once after sign-in.
     */
    public ModelConfiguration setSendUsersInitialLocation(boolean sendUsersInitialLocation) {
        this.sendUsersInitialLocation = sendUsersInitialLocation;
        return this;
    }

    public boolean isSendUsersInitialLocation() {
        return sendUsersInitialLocation;
    }

    public ModelConfiguration setEnableAddFriends(boolean enableAddFriends) {
        this.enableAddFriends = enableAddFriends;
        return this;
    }

    public boolean isAddFriendsEnabled() {
        return enableAddFriends;
    }

    /**
     * The value of Facebook auto-friending before the user has chosen one.
     */
    public boolean getSharingWithFbAutoFriendsDefault() {
        return sharingWithFbAutoFriendsDefault;
    }

    public void setListener(TelematicsServiceListener listener) {
        this.listener = listener;
    }

    public TelematicsServiceListener getListener() {
        return listener;
    }
}
