/* Part of the replacement of the missing libraries (stubs/, see README). */
package de.prinelix.xmlsec;

/**
 * The result of checking one signature of a message or of a PDF file.
 */
public class FileSignInfo {

	private final String _sigID;
	private final String _type;
	private final String _sigNodeName;
	private final String _sigSubjectName;
	private final String _signingTime;
	private final boolean _sigValid;
	private final boolean _isTimeStamped;
	private final boolean _isTimeStampValid;

	public FileSignInfo(String sigID, String type, String sigNodeName, String sigSubjectName, String signingTime,
			boolean sigValid, boolean isTimeStamped, boolean isTimeStampValid) {
		_sigID = sigID;
		_type = type;
		_sigNodeName = sigNodeName;
		_sigSubjectName = sigSubjectName;
		_signingTime = signingTime;
		_sigValid = sigValid;
		_isTimeStamped = isTimeStamped;
		_isTimeStampValid = isTimeStampValid;
	}

	public String getSigID() {
		return _sigID;
	}

	/** @return "XML" or "PDF" */
	public String getType() {
		return _type;
	}

	public String getSigNodeName() {
		return _sigNodeName;
	}

	public String getSigSubjectName() {
		return _sigSubjectName;
	}

	public String getSigningTime() {
		return _signingTime;
	}

	public boolean getSigValid() {
		return _sigValid;
	}

	public boolean getIsTimeStamped() {
		return _isTimeStamped;
	}

	public boolean getIsTimeStampValid() {
		return _isTimeStampValid;
	}
}
