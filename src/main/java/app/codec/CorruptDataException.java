/*
 * Checked codec failure with no message, thrown by PageIndex.checkPage when a page cannot be
 * obtained.
 */
package app.codec;


public class CorruptDataException extends CodecException {

}
