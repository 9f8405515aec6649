/*
 * Single entry point each parser implements: raw input in, parsed entity out.
 */
package com.altavel.adsdk.parser;

public interface ParseInfo {

	Object  parseInBackground(Object o);

}
