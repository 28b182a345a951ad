/*
 * Abstract Runnable base that declares no members of its own.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

abstract class PopupRunnable implements Runnable {

}
