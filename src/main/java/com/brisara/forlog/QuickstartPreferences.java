/*
 * Holds two public string constants, a sender id and a registration-complete key.
 */
package com.brisara.forlog;

public class QuickstartPreferences {

    public static final String SENDER_ID = "YOUR_SENDER_ID";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
