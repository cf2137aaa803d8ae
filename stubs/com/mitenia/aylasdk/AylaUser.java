// Stand-in for the cloud SDK's com.mitenia.aylasdk.AylaUser.
package com.mitenia.aylasdk;

/**
 * An account's details, as sent at sign-up.
 */
public class AylaUser {
    String email, password, firstname, lastname, country, phone, street, city, state, zip;

    public void setEmail(String email) { this.email = email; }
    public void setPassword(String password) { this.password = password; }
    public void setFirstname(String firstname) { this.firstname = firstname; }
    public void setLastname(String lastname) { this.lastname = lastname; }
    public void setCountry(String country) { this.country = country; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setStreet(String street) { this.street = street; }
    public void setCity(String city) { this.city = city; }
    public void setState(String state) { this.state = state; }
    public void setZip(String zip) { this.zip = zip; }
}
