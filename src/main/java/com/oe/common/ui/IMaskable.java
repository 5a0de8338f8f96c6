/*
 * Single switch that shows or hides a busy mask over an implementing view.
 */
package com.oe.common.ui;

/**
 * Something that can cover itself with a busy mask.
 */
public interface IMaskable {

    void setMaskEnabled(boolean enabled);
}
