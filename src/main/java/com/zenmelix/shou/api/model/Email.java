/*
 * Request body wrapping a single email string in a field named email.
 */
package com.zenmelix.shou.api.model;

public class Email {
    public Email() {
    }

    public Email(String email) {
        this.email = email;
    }

    public String email;
}
