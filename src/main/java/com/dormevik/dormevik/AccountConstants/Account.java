/*
 * A plain data holder for the signed-in user. The constructor unwraps its Optional arguments into
 * nullable fields, and the Optional getters wrap those fields again on each call. getUserID pairs
 * the token with the environment chosen from the phone number. AccountStore, in the same package,
 * reads and writes the fields directly and saves the whole object through Gson.
 */
package com.dormevik.dormevik.AccountConstants;

import com.dormevik.dormevik.Utils.Optional;

/**
 * The signed-in user as stored by AccountStore (as JSON). Optional getters wrap fields that may
 * be missing; the environment constants follow the phone number.
 */
public class Account {

    /** The user's credentials on one environment. */
    public static class UserID {
        /**
         * Both values are fixed at construction, so a UserID stays tied to the environment that
         * was chosen when it was made.
         */
        private final String token;
        private final Constants constants;

        public UserID(String token, Constants constants) {
            this.token = token;
            this.constants = constants;
        }

        public String getToken() {
            return token;
        }

        public Constants getConstants() {
            return constants;
        }
    }

    /**
     * These fields are package-private so AccountStore can change them in place. Gson saves them
     * under these exact names, so renaming one makes a value saved earlier load as null.
     */
    String userToken;
    String phoneNumber;
    String emailAddress;
    String name;
    String stripeCustomerID;
    Boolean doNotAskLocation;
    String chosenAgencyID;
    String lastFareID;
    String lastFareIDAgency;
    String acceptedPrivacyUrl;
    String acceptedTermsUrl;
    String session;

    /**
     * Each Optional is unwrapped with get(). The token, the phone number, both accepted URLs and
     * the session are taken as plain strings.
     */
    public Account(String userToken, String phoneNumber, Optional<String> emailAddress,
                   Optional<String> name, Optional<String> stripeCustomerID,
                   Optional<Boolean> doNotAskLocation, Optional<String> chosenAgencyID,
                   Optional<String> lastFareID, Optional<String> lastFareIDAgency,
                   String acceptedPrivacyUrl, String acceptedTermsUrl, String session) {
        this.userToken = userToken;
        this.phoneNumber = phoneNumber;
        this.emailAddress = emailAddress.get();
        this.name = name.get();
        this.stripeCustomerID = stripeCustomerID.get();
        this.doNotAskLocation = doNotAskLocation.get();
        this.chosenAgencyID = chosenAgencyID.get();
        this.lastFareID = lastFareID.get();
        this.lastFareIDAgency = lastFareIDAgency.get();
        this.acceptedPrivacyUrl = acceptedPrivacyUrl;
        this.acceptedTermsUrl = acceptedTermsUrl;
        this.session = session;
    }

    /**
     * Without a token there is no user, so the result is empty. Otherwise every call builds a new
     * UserID and chooses the environment again from the current phone number: TestConstants for +1
     * 555 0100, LiveConstants for a null number.
     */
    public Optional<UserID> getUserID() {
        if (userToken == null) {
            return Optional.empty();
        }
        return new Optional<>(new UserID(userToken, Constants.selectConstants(phoneNumber)));
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Optional<String> getEmailAddress() {
        return new Optional<>(emailAddress);
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Optional<String> getName() {
        return new Optional<>(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public Optional<String> getStripeCustomerID() {
        return new Optional<>(stripeCustomerID);
    }

    public Optional<Boolean> getDoNotAskLocation() {
        return new Optional<>(doNotAskLocation);
    }

    public Optional<String> getChosenAgencyID() {
        return new Optional<>(chosenAgencyID);
    }

    public Optional<String> getLastFareID() {
        return new Optional<>(lastFareID);
    }

    public Optional<String> getLastFareIDAgency() {
        return new Optional<>(lastFareIDAgency);
    }

    public String getAcceptedPrivacyUrl() {
        return acceptedPrivacyUrl;
    }

    public void setAcceptedPrivacyUrl(String acceptedPrivacyUrl) {
        this.acceptedPrivacyUrl = acceptedPrivacyUrl;
    }

    public String getAcceptedTermsUrl() {
        return acceptedTermsUrl;
    }

    public void setAcceptedTermsUrl(String acceptedTermsUrl) {
        this.acceptedTermsUrl = acceptedTermsUrl;
    }

    public String getSession() {
        return session;
    }
}
