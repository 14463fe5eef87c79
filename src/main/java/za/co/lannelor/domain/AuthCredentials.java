/*
 * Carries the signed-in user's identity, profile fields and auth token as public fields with
 * getters and setters, and starts in the signed-out state. Highlight.isOwner compares a user id it
 * gets from LannelorApplication.getAuthCredentials() with a highlight's user id.
 */
package za.co.lannelor.domain;

import java.util.Date;

/**
 * The signed-in user and the token sent with API calls. A new instance is signed out: user id 0,
 * an empty auth token and not authenticated.
 */
public class AuthCredentials {
    public int userId = 0;
    public String authToken = "";
    public String authProvider;
    public String email;
    public String username;
    public String firstName;
    public String lastName;
    public String imageUrl;
    /**
     * Has a getter but no setter, so it can only be filled by writing the field directly.
     */
    public String storedImageUrl;
    /**
     * authenticated is kept apart from userId and authToken, and no code here updates it when
     * those two change. Nothing in this class keeps the three in step.
     */
    public boolean authenticated = false;
    /**
     * Set when the object is constructed, not when a user signs in. The getter returns the same
     * mutable Date, so changing the returned Date changes this object.
     */
    public Date dateCreated = new Date();

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthProvider() {
        return authProvider;
    }

    public void setAuthProvider(String authProvider) {
        this.authProvider = authProvider;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStoredImageUrl() {
        return storedImageUrl;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }
}
