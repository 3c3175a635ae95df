/*
 * Told by a SendReadyTaggedWriter that enough bytes were written to send them on.
 */
package inform.adt.taggedio;

public interface SendReadyResponse {
	void notifyReadyToSend() throws Exception;
}
