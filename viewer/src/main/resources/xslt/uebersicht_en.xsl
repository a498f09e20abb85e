<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:msg="urn:eanv:nachricht">
  <xsl:import href="common.xsl"/>
  <xsl:variable name="title" select="'Übersicht'"/>
  <xsl:template name="inhalt">
    <table>
      <tr><th>Nummer</th><td><xsl:value-of select="$doc/@Nummer"/></td></tr>
      <tr><th>Typ</th><td><xsl:value-of select="local-name($doc)"/></td></tr>
      <xsl:for-each select="$layers">
        <tr><th>Layer <xsl:value-of select="position()"/></th><td><xsl:value-of select="@Name"/></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
