<?xml version="1.0" encoding="UTF-8"?>
<!-- The positionsnummer-th FXS document of a Mitteilung, all its fields. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fxs="urn:eanv:fxs" exclude-result-prefixes="fxs">
  <xsl:import href="common.xsl"/>
  <xsl:variable name="title" select="'Erzeuger'"/>
  <xsl:template name="inhalt">
    <xsl:for-each select="$fxsDok"><xsl:call-template name="tabelle"/></xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
