package com.brisara.forlog;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "YOUR_SENDER_ID";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
