<?xml version="1.0" encoding="UTF-8"?>
<!-- Writes the decoded content of the attachment with Id DOCID to the file DOCNAME in the folder DOCPATH. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:msg="urn:eanv:nachricht"
  xmlns:java="http://xml.apache.org/xalan/java">
  <xsl:param name="DOCID"/>
  <xsl:param name="DOCNAME"/>
  <xsl:param name="DOCPATH"/>
  <xsl:template match="/">
    <xsl:for-each select="//msg:Dateianhang[@Id = $DOCID]">
      <xsl:value-of select="java:org.apache.commons.io.FileUtils.writeByteArrayToFile(java:java.io.File.new($DOCPATH, $DOCNAME), java:org.apache.commons.codec.binary.Base64.decodeBase64(string(.)))"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
