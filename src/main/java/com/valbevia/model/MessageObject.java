/*
 * Carries the text body of one message in a single public field.
 */
package com.valbevia.model;

public class MessageObject {

    public String body;
}
