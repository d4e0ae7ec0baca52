/*
 * Loads the drivers in the caller's user group and creates or updates their mobile numbers over
 * blocking HTTP calls sent through a shared PassThruRequester. getUserProfiles chains three kinds
 * of request: the caller's groups, the members of the newest group, then each member's profile
 * fields. Any failed step returns the profiles gathered so far. updateUserProfilesMobileField
 * wraps POST or PUT calls in an RxJava Single that reports a success or duplicate-number code.
 * Both methods set up the requester lazily from the given context before any request.
 */
package com.talvario.drivewell.api;

import static com.talvario.sdk.PassThruRequester.REQUEST_METHOD.GET;
import static com.talvario.sdk.PassThruRequester.REQUEST_METHOD.POST;
import static com.talvario.sdk.PassThruRequester.REQUEST_METHOD.PUT;

import android.content.Context;
import android.util.Log;

import com.talvario.drivewell.managers.models.GroupUserProfile;
import com.talvario.drivewell.managers.models.ProfileField;
import com.talvario.drivewell.managers.models.UserGroup;
import com.talvario.drivewell.types.ResultSegment;
import com.talvario.drivewell.util.PathBuilder;
import com.talvario.sdk.CLog;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.types.Profile;
import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;
import java9.util.Comparators;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;

import java9.util.function.Function;
import java9.util.stream.StreamSupport;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class InviteDriversApiHelper {

    public static final String TAG = "InviteDriversApiHelper";

    public static final String USERGROUPS_END_POINT = "/api/v1/usergroups/";
    public static final String PROFILE_FIELDS_END_POINT = "/api/v1/profilefields/";
    public static final String USER_ID_KEY = "user_id";
    public static final String GROUP_ID_KEY = "group_id";

    // Method succeeded
    public static final int SUCCESS_UPDATE_DRIVERS = 0;
    // Failure case where the status code response is 400 - possibly a duplicate number
    public static final int ERROR_DUPLICATE_NUMBER = 1;

    /**
     * Gson needs these generic Type tokens to parse the paged responses into ResultSegment lists
     * of the right element type.
     */
    public static final Type USERGROUPS_RESULT_SEGMENT_TYPE =  new TypeToken<ResultSegment<UserGroup>>() {}.getType();
    public static final Type PROFILE_FIELDS_RESULT_SEGMENT_TYPE = new TypeToken<ResultSegment<ProfileField>>() {}.getType();

    /**
     * getInstance creates this on the first call and returns the same object afterwards, so the
     * requester and Gson are shared by every caller.
     */
    public static InviteDriversApiHelper helperInstance = null;
    public final Gson gson = new Gson();
    /**
     * Created once by setPassThruRequestor; later contexts passed in are ignored while it is set.
     */
    public PassThruRequester passThruRequestor;

    public static InviteDriversApiHelper getInstance() {
        if (helperInstance == null) {
            helperInstance = new InviteDriversApiHelper();
        }
        return helperInstance;
    }

    /**
     * Pairs each base path with the result type its responses parse into; buildUrl starts a fresh
     * PathBuilder each time, so appending to one builder does not touch later URLs.
     */
    public enum InviteDriversEndpoints {
        USER_GROUPS(USERGROUPS_END_POINT, USERGROUPS_RESULT_SEGMENT_TYPE),
        PROFILE_FIELDS(PROFILE_FIELDS_END_POINT, PROFILE_FIELDS_RESULT_SEGMENT_TYPE);

        public String mBaseUrl;
        public Type mResultType;

        InviteDriversEndpoints(final String baseUrl, final Type type) {
            mBaseUrl = baseUrl;
            mResultType = type;
        }

        public PathBuilder buildUrl() {
            return PathBuilder.make(mBaseUrl);
        }

        public Type getResultSegmentType() {
            return mResultType;
        }
    }

    /**
     * Only the exact success code that the request method defines counts as valid; any other code
     * fails.
     */
    private boolean isResponseValid(PassThruRequester.SynchronousResponse response, PassThruRequester.REQUEST_METHOD requestMethod) {
        return response.httpCode == requestMethod.getSuccessHttpResponseCode();
    }

    /**
     * Must run before any synchronousRequest call, because both public methods use
     * passThruRequestor directly.
     */
    private void setPassThruRequestor(Context applicationContext) {
        if (passThruRequestor == null) {
            passThruRequestor = new PassThruRequester(applicationContext);
        }
    }

    /**
     * Runs on the calling thread and blocks for one request per step plus one per group member. It
     * never throws: an HTTP failure, an empty or missing result list, or an exception all return
     * the list gathered so far, which may be empty or partly filled.
     */
    public List<GroupUserProfile> getUserProfiles(Profile profile, Context applicationContext) {
        List<GroupUserProfile> groupUserProfiles = new ArrayList<>();

        setPassThruRequestor(applicationContext);
        // make network call
        String usergroupsUrl = InviteDriversEndpoints.USER_GROUPS.buildUrl()
                .appendQueryParameter(USER_ID_KEY, profile.shortUserId + "")
                .build();

        try {
            // Fetches every group the caller belongs to, filtered by the caller's shortUserId.
            PassThruRequester.SynchronousResponse usergroupsResponse = passThruRequestor.synchronousRequest(GET, usergroupsUrl, null,
                    null, null);

            if (!isResponseValid(usergroupsResponse, GET)) {
                Log.e(TAG, " GET groups failed with code " + usergroupsResponse.httpCode + " " + usergroupsResponse.response);
                return groupUserProfiles;
            }

            // A null results field means the body had no results list, and is treated the same as
            // an empty one.
            ResultSegment<UserGroup> usergroupSection = gson.fromJson(usergroupsResponse.response, USERGROUPS_RESULT_SEGMENT_TYPE);

            if (usergroupSection.results == null) {
                return groupUserProfiles;
            }
            List<UserGroup> userGroupList = usergroupSection.results;
            if (userGroupList.isEmpty()) {
                return groupUserProfiles;
            }
            // select one group by comparing creation dates
            Function<UserGroup, Date> createdDateGetter = UserGroup::getCreatedDate;
            Comparator<UserGroup> byCreatedDate = Comparators.comparing(createdDateGetter);
            // Picks the group with the latest created date. orElse(null) followed by the throw
            // sends a missing value into the catch below, which returns the empty list.
            Object selectedGroup = StreamSupport.stream(userGroupList).max(byCreatedDate).orElse(null);
            if (selectedGroup == null) {
                throw new NoSuchElementException("No value present");
            }
            Integer groupId = ((UserGroup) selectedGroup).groupId;
            // fetch profile fields for each user in group
            String usersUrl = InviteDriversEndpoints.USER_GROUPS.buildUrl()
                    .appendQueryParameter(GROUP_ID_KEY, groupId + "")
                    .build();

            // The same usergroups endpoint, filtered by group_id instead, returns one UserGroup
            // entry per member, and the userId of each entry is used below.
            PassThruRequester.SynchronousResponse usersInGroupResponse = passThruRequestor.synchronousRequest(GET, usersUrl, null,
                    null, null);

            if (!isResponseValid(usersInGroupResponse, GET)) {
                Log.e(TAG, " GET users failed with code " + usersInGroupResponse.httpCode + " " + usersInGroupResponse.response);
                return groupUserProfiles;
            }

            ResultSegment<UserGroup> usersInGroupSection = gson.fromJson(usersInGroupResponse.response, USERGROUPS_RESULT_SEGMENT_TYPE);
            if (usersInGroupSection.results == null) {
                return groupUserProfiles;
            }
            List<UserGroup> usersInGroup = usersInGroupSection.results;
            if (usersInGroup.size() == 0) {
                return groupUserProfiles;
            }
            // Members are handled one after another. A failed or empty profile-fields response for
            // any member stops the whole loop and returns only the members already added.
            for (UserGroup userGroupItem : usersInGroup) {
                Integer userId = userGroupItem.userId;
                String profileFieldsUrl = InviteDriversEndpoints.PROFILE_FIELDS.buildUrl()
                        .appendQueryParameter(USER_ID_KEY, userId + "")
                        .build();

                PassThruRequester.SynchronousResponse profilesResponse = passThruRequestor.synchronousRequest(GET,
                        profileFieldsUrl, null, null, null);

                if (!isResponseValid(profilesResponse, GET)) {
                    Log.e(TAG, " GET profile fields failed with code " +
                            profilesResponse.httpCode + " " + profilesResponse.response);
                    return groupUserProfiles;
                }

                ResultSegment<ProfileField> profileFieldsSection = gson.fromJson(profilesResponse.response, PROFILE_FIELDS_RESULT_SEGMENT_TYPE);
                if (profileFieldsSection.results == null) {
                    return groupUserProfiles;
                }
                List<ProfileField> fields = profileFieldsSection.results;
                if (fields.size() == 0) {
                    return groupUserProfiles;
                }
                GroupUserProfile groupUserProfile = new GroupUserProfile(fields, userId);
                // Excludes the caller's own entry and anyone without a valid full name, so the
                // result lists only the other named drivers.
                if (groupUserProfile.shortUserId() != profile.shortUserId ) {
                    if (groupUserProfile.hasValidFullname()) { // only add to list if user has a fullname
                        groupUserProfiles.add(groupUserProfile);
                    }
                }
            }
        } catch (Exception e) {
            // Parse errors, network errors and the missing-group case above all end here with the
            // partial list.
            CLog.e(TAG, "Failed when fetching user groups or profile fields using V1 ", e);
            return groupUserProfiles;
        }
        return groupUserProfiles;
    }

    /**
     * The map's value chooses update (true, PUT to the existing field id) or create (false or
     * null, POST). Only profiles with a phone number are sent. The requester is set up now, but no
     * request runs until the Single is subscribed, and then on the subscribing thread.
     */
    public Single<Integer> updateUserProfilesMobileField(Map<GroupUserProfile, Boolean> profilesMap, Context applicationContext) {
        // make sure passthru requestor is set
        setPassThruRequestor(applicationContext);

        // The Single emits exactly one value or error: ERROR_DUPLICATE_NUMBER on the first 400,
        // otherwise SUCCESS_UPDATE_DRIVERS once all profiles have been tried.
        return Single.create((SingleOnSubscribe<Integer>) e -> {
            try {
                for (GroupUserProfile profile : profilesMap.keySet()) {
                    if (profile.hasPhoneNumber()) {
                        // create profile field
                        ProfileField phoneProfileField = new ProfileField();
                        phoneProfileField.userId = profile.shortUserId();
                        phoneProfileField.accessType = "FAMILY";
                        phoneProfileField.fieldName = "mobile";
                        phoneProfileField.fieldValue = profile.phoneNumber();

                        String updateBody = phoneProfileField.toJSONString();
                        // A null map value counts as false, so that profile gets a POST that
                        // creates a new mobile field.
                        boolean update = profilesMap.get(profile) != null && profilesMap.get(profile);

                        PathBuilder profileFieldsUrlBuilder =
                                InviteDriversEndpoints.PROFILE_FIELDS.buildUrl();

                        if (update) {
                            // An update needs the id of the existing mobile field to form the
                            // path, such as the base path plus "/42"; without one the profile is
                            // skipped and nothing is sent.
                            Integer profileId = profile.getFieldId("mobile");
                            if (profileId == null) {
                                continue; // skip this profile or else the endpoint will be wrong
                            }
                            profileFieldsUrlBuilder.appendPathSegment(String.valueOf(profileId));
                        }
                        // build the correct url
                        String profileFieldsUrl = profileFieldsUrlBuilder.build();
                        // send request via passthru requestor
                        PassThruRequester.REQUEST_METHOD requestMethod = update ? PUT : POST;
                        // The body is the same FAMILY "mobile" field JSON for both POST and PUT;
                        // only the method and URL differ.
                        PassThruRequester.SynchronousResponse response = passThruRequestor.synchronousRequest(
                                requestMethod, profileFieldsUrl, null, null, updateBody);

                        if (!isResponseValid(response, requestMethod)) {
                            Log.e(TAG, String.format("%s profile files failed with code %d %s",
                                            requestMethod.name(), response.httpCode, response.response));
                            // Only a 400 stops the loop early. Other failure codes are just logged
                            // and the loop goes on, so the Single can still report
                            // SUCCESS_UPDATE_DRIVERS after some requests failed.
                            if (response.httpCode == 400 && !e.isDisposed()) {
                                // send duplicate number error response
                                if (!e.isDisposed()) {
                                    e.onSuccess(ERROR_DUPLICATE_NUMBER);
                                }
                                return;
                            }
                        }
                    }
                }
                // return success value
                if (!e.isDisposed()) {
                    // The disposed check avoids emitting to a subscriber that has already
                    // cancelled.
                    e.onSuccess(SUCCESS_UPDATE_DRIVERS);
                }
            } catch (Exception error) {
                // Exceptions are logged and passed to e.tryOnError rather than returned as a code.
                CLog.e(TAG, "Failed when attempting to update profile fields using V1 ", error);
                e.tryOnError(error);
            }
        });
    }
}
