/*
 * The byte callbacks pass a range of an array rather than an array of their own. Only data[pos] to
 * data[pos + len - 1] belongs to the event.
 */
package com.fenlerel.asnView;

/**
 * Receives the events of a BERParser: it tells which application tags are elements, attributes
 * or data, then gets the elements, attribute values and data in document order.
 */
public interface IBERDataHandler {
	/**
	 * MsvDocumentFactory returns null here for tags it does not map.
	 */
	BERParser.TTagInfo AppTagInfo(int tagId);

	void StartElement(int tagId);

	void EndElement(int tagId);

	void SetAttribute(int tagId, byte[] data, int pos, int len);

	void AddData(byte[] data, int pos, int len);
}
