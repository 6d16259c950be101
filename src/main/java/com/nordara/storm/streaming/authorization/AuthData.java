/*
 * Holds credentials for one of four authentication methods, picked by which constructor is used:
 * the five-argument form sets ADOBE challenge data, the three-argument form takes username,
 * password and an explicit method, the one-argument form a TOKEN, and the empty form NONE. Fields
 * a method does not use stay null, and setters can fill or switch them later.
 * getCalculatedResponse derives a digest from username, salt, password, opaque and challenge,
 * while getPureResponse returns the response exactly as supplied, letting callers compare the two.
 */
package com.nordara.storm.streaming.authorization;

import com.nordara.utilities.strings.MD5Utilities;

public class AuthData {

    private String username;
    private String password;
    private String token;
    private String salt;
    private String challenge;
    private String opaque;
    private String response;

    private AuthMethod authMethod;

    public AuthData(String username, String salt, String challenge, String opaque, String response){
        this.username=username;
        this.salt=salt;
        this.challenge=challenge;
        this.opaque=opaque;
        this.response=response;
        this.authMethod=AuthMethod.ADOBE;
    }

    public AuthData(String username, String password, AuthMethod method){
        this.username=username;
        this.password=password;
        this.authMethod=method;
    }

    public AuthData(String token){
        this.token=token;
        authMethod=AuthMethod.TOKEN;
    }

    public AuthData(){
        authMethod=AuthMethod.NONE;
    }

    public String getUsername(){
        return username;
    }

    public String getPassword(){
        return password;
    }

    public String getToken(){
        return token;
    }

    public AuthMethod getAuthMethod(){
        return authMethod;
    }

    public String getSalt(){
        return salt;
    }

    public String getOpaque(){
        return opaque;
    }

    public String getChallenge(){
        return challenge;
    }

    public void setSalt(String salt){
        this.salt=salt;
    }

    public void setOpaque(String opaque){
        this.opaque=opaque;
    }

    public void setChallenge(String challenge){
        this.challenge=challenge;
    }

    public void setResponse(String response){
        this.response=response;
    }

    // md5(md5(username + salt + password) + opaque + challenge); empty on failure
    public String getCalculatedResponse(){
        // String concatenation renders a null field as "null", so a missing salt or opaque does
        // not itself throw here.
        String emptyString="";
        String response1=emptyString;
        String response2=emptyString;
        try {
            response1 = MD5Utilities.MD5ToString(username + salt + password);
            response2 = MD5Utilities.MD5ToString(response1 + opaque + challenge);
        }catch(Exception e){ response2=emptyString; }
        return response2;
    }

    /**
     * Returns the stored response, set by the ADOBE constructor or setResponse, with no hashing.
     */
    public String getPureResponse(){
        return response;
    }

    public void setUsername(String username){ this.username=username; }

    public void setPassword(String password){
        this.password=password;
    }

    public void setToken(String token){ this.token=token; }

    public void setAuthMethod(AuthMethod method){
        this.authMethod=method;
    }
}
