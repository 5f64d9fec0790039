/*
 * Declares an empty request type with no fields or behavior.
 */
package com.valbevia.model;

public class SaveThreadColorRequest {
}
