<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:msg="urn:eanv:nachricht">
  <xsl:import href="common.xsl"/>
  <xsl:variable name="title" select="'unsignierte Anhänge'"/>
  <xsl:template name="inhalt">
    <table>
      <tr><th>Dateiname</th><th>Id</th></tr>
      <xsl:for-each select="$doc/msg:UnsignierterBereich//msg:Dateianhang">
        <tr><td><xsl:value-of select="@Dateiname"/></td><td><xsl:value-of select="@Id"/></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
