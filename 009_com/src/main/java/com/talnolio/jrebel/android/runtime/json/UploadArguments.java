/*
 * An empty class with no fields, so its instances carry no data.
 */
package com.talnolio.jrebel.android.runtime.json;

public class UploadArguments {
}
