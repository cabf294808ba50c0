/*
 * Sends the sign-up and pass-activation calls, one method per step. Each method posts form fields
 * to its own configured endpoint with that endpoint's timeout. Every method builds a
 * SignUpPostRequest, starts it with this controller as the listener and returns it. Responses then
 * reach the listeners registered through SimplePostController. The methods share no per-call
 * state, so the caller's flow decides their order.
 */
package com.obrenix.epicmix.networking.controllers;

import android.content.Context;

import com.obrenix.epicmix.networking.Config;
import com.obrenix.epicmix.networking.requests.SignUpPostRequest;
import com.obrenix.epicmix.networking.requests.SimplePostRequest;

import org.apache.http.message.BasicNameValuePair;

public class SignUpController extends SimplePostController
{
    // Request Parameters
    private static String KEY_PASS_NUMBER = "PassNumber";
    /**
     * Form field names, sent as given; notificationEmail is in lower camel case, unlike the
     * others.
     */
    private static String KEY_ACCEPTED_TERMS = "AcceptedTerms";
    private static String KEY_ACTIVATION_NUMBER = "ActivationNumber";
    private static String KEY_FIRST_NAME = "FirstName";
    private static String KEY_LAST_NAME = "LastName";
    private static String KEY_ZIP = "Zip";
    private static String KEY_EMAIL = "Email";
    private static String KEY_STATE = "State";
    private static String KEY_COUNTRY = "Country";
    private static String KEY_GENDER = "Gender";
    private static String KEY_BIRTHDATE = "Birthdate";
    private static String KEY_PASSWORD = "Password";
    private static String KEY_NOTIFICATION_EMAIL = "notificationEmail";
   
    /**
     * Used only to look up endpoint URIs; the requests and timeouts use getContext from the base
     * class.
     */
    private Context mCtx;
    
    public SignUpController(Context context)
    {
        super(context);
        mCtx = context;
    }

    
    // PASS validation / creation
    
    public SimplePostRequest doIsGenericPass(String passNumber, String acceptedTerms) {
        
        // Checks a pass number together with acceptance of the terms. acceptedTerms is
        // lower-cased, so "True" is sent as "true", and a null value throws NullPointerException
        // before any request starts.
        SignUpPostRequest request = new SignUpPostRequest(getContext());
         
        request.setURI(Config.getEndpoint(mCtx, "SignUpIsGeneric"));
        
        request.setTimeout(Config.getEndpointTimeout(getContext(), "SignUpIsGeneric"));

        request.addPostDataItem(new BasicNameValuePair(KEY_PASS_NUMBER, passNumber));
        request.addPostDataItem(new BasicNameValuePair(KEY_ACCEPTED_TERMS, acceptedTerms.toLowerCase()));
        
        // The request is started before it is returned, so the caller gets a request already in
        // flight. Its results go to this controller and then on to its listeners.
        request.startRemote(this);
        
        return request;
    }
    
    
    public SimplePostRequest doVerifyGenericAccount(String passNumber, String activationNumber) {
        
        // Confirms a generic pass with its activation number.
        SignUpPostRequest request = new SignUpPostRequest(getContext());
         
        request.setURI(Config.getEndpoint(mCtx, "SignUpVerifyGeneric"));
        
        request.setTimeout(Config.getEndpointTimeout(getContext(), "SignUpVerifyGeneric"));

        request.addPostDataItem(new BasicNameValuePair(KEY_PASS_NUMBER, passNumber));
        request.addPostDataItem(new BasicNameValuePair(KEY_ACTIVATION_NUMBER, activationNumber));
        
        request.startRemote(this);
        
        return request;
    }
    
    
    public SimplePostRequest doVerifyNonGenericAccount(String passNumber, String lastName, String zip) {
        
        // Verifies a non-generic pass by the holder's last name and zip rather than by an
        // activation number.
        SignUpPostRequest request = new SignUpPostRequest(getContext());
         
        request.setURI(Config.getEndpoint(mCtx, "SignUpVerifyNonGeneric"));
        
        request.setTimeout(Config.getEndpointTimeout(getContext(), "SignUpVerifyNonGeneric"));

        request.addPostDataItem(new BasicNameValuePair(KEY_PASS_NUMBER, passNumber));
        request.addPostDataItem(new BasicNameValuePair(KEY_LAST_NAME, lastName));
        request.addPostDataItem(new BasicNameValuePair(KEY_ZIP, zip));
        
        request.startRemote(this);
        
        return request;
    }
    
    
    // User validation / creation
    
    public SimplePostRequest doCheckEmail(String email) {
        
        // Posts only the email to the SignUpCheckEmail endpoint; the answer comes back through the
        // listeners.
        SignUpPostRequest request = new SignUpPostRequest(getContext());
         
        request.setURI(Config.getEndpoint(mCtx, "SignUpCheckEmail"));
        
        request.setTimeout(Config.getEndpointTimeout(getContext(), "SignUpCheckEmail"));

        request.addPostDataItem(new BasicNameValuePair(KEY_EMAIL, email));
        
        request.startRemote(this);
        
        return request;
    }
    
    
    public SimplePostRequest doGetPersonalInfo() {
        
        // Sends no form fields, so the endpoint alone selects the personal-info call.
        SignUpPostRequest request = new SignUpPostRequest(getContext());
         
        request.setURI(Config.getEndpoint(mCtx, "SignUpPersonalInfo"));
        
        request.setTimeout(Config.getEndpointTimeout(getContext(), "SignUpPersonalInfo"));

        request.startRemote(this);
        
        return request;
    }
    
    
    public SimplePostRequest doCreateAccount(String email, String firstName, String lastName, String state, String country, String zip, String gender, String birthdate, String password, String notificationEmail) {
        
        // Posts all ten account fields in one request, each value passed as given with no checks
        // here.
        SignUpPostRequest request = new SignUpPostRequest(getContext());
         
        request.setURI(Config.getEndpoint(mCtx, "SignUpCreateAccount"));
        
        request.setTimeout(Config.getEndpointTimeout(getContext(), "SignUpCreateAccount"));

        request.addPostDataItem(new BasicNameValuePair(KEY_EMAIL, email));
        request.addPostDataItem(new BasicNameValuePair(KEY_FIRST_NAME, firstName));
        request.addPostDataItem(new BasicNameValuePair(KEY_LAST_NAME, lastName));
        request.addPostDataItem(new BasicNameValuePair(KEY_STATE, state));
        request.addPostDataItem(new BasicNameValuePair(KEY_COUNTRY, country));
        request.addPostDataItem(new BasicNameValuePair(KEY_ZIP, zip));
        request.addPostDataItem(new BasicNameValuePair(KEY_GENDER, gender));
        request.addPostDataItem(new BasicNameValuePair(KEY_BIRTHDATE, birthdate));
        request.addPostDataItem(new BasicNameValuePair(KEY_PASSWORD, password));
        request.addPostDataItem(new BasicNameValuePair(KEY_NOTIFICATION_EMAIL, notificationEmail));
        
        request.startRemote(this);
        
        return request;
    }
}
