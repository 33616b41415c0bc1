/*
 * Two-value enum: a focus on shoe size, or NONE.
 */
package com.obvolor.app.obvolor.applications.Measure;

public enum FocusIntent {

    ON_SHOE_SIZE, NONE

}
