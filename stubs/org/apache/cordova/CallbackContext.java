// A stand-in for Apache Cordova's Android framework, which can't be had here: the members the plugins call.
// It holds the outcome, for the host's side to read.
package org.apache.cordova;

public class CallbackContext {

	public volatile boolean finished;
	public boolean ok;
	public String message;

	public void success(String message) {
		finish(true, message);
	}

	public void error(String message) {
		finish(false, message);
	}

	private void finish(boolean ok, String message) {
		this.ok = ok;
		this.message = message;
		finished = true;
	}
}
