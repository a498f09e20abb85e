<?xml version="1.0" encoding="UTF-8"?>
<!-- Summary of the positionsnummer-th FXS document of a Mitteilung, as of CURRENT_DATE. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fxs="urn:eanv:fxs" exclude-result-prefixes="fxs">
  <xsl:import href="common.xsl"/>
  <xsl:variable name="title" select="'Erzeuger: Übersicht'"/>
  <xsl:template name="inhalt">
    <table>
      <tr><th>Behördliche Nummer</th><td><xsl:value-of select="$fxsDok/fxs:BehoerdlicheNummer"/></td></tr>
      <tr><th>Typ</th><td><xsl:value-of select="$fxsDok/@Typ"/></td></tr>
      <tr><th>Stand</th><td><xsl:value-of select="$CURRENT_DATE"/></td></tr>
    </table>
  </xsl:template>
</xsl:stylesheet>
