package com.renbevan.rommealpin.widget;

/**
 * Declares no fields or methods.
 */
public class Widget {

}
