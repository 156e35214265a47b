// A stand-in for Apache Cordova's Android framework, which can't be had here: the members the plugins call.
package org.apache.cordova;

import android.content.Context;

public interface CordovaWebView {

	Context getContext();
}
