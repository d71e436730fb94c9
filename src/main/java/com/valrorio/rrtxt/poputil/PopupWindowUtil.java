/*
 * Empty class with no fields or methods.
 */
package com.valrorio.rrtxt.poputil;

public class PopupWindowUtil 
{
}
