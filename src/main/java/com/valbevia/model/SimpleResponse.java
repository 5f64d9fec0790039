/*
 * Declares an empty response type with no fields, so it holds no data.
 */
package com.valbevia.model;

public class SimpleResponse {
}
