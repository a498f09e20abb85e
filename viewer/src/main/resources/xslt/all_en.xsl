<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:msg="urn:eanv:nachricht">
  <xsl:import href="common.xsl"/>
  <xsl:variable name="title" select="'alle Seiten'"/>
  <xsl:template name="inhalt">
    <xsl:for-each select="$layers">
      <xsl:call-template name="layer">
        <xsl:with-param name="bereiche" select="msg:Bereich"/>
      </xsl:call-template>
      <xsl:call-template name="tabelle"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
