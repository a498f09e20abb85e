<?xml version="1.0" encoding="UTF-8"?>
<!-- A register extract: the Deckblatt (positionsnummerCharge 0), the chosen charge document as of positionsnummer,
     or every charge document (-1). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:msg="urn:eanv:nachricht" exclude-result-prefixes="msg">
  <xsl:import href="common.xsl"/>
  <xsl:variable name="title" select="concat('Registerauszug ', $top/@Nummer)"/>
  <xsl:template name="inhalt">
    <xsl:for-each select="$doc">
      <xsl:call-template name="dokument">
        <xsl:with-param name="dokLayers" select="$layers"/>
      </xsl:call-template>
    </xsl:for-each>
    <xsl:if test="$positionsnummerCharge = -1">
      <xsl:for-each select="$top/msg:Charge/*">
        <xsl:call-template name="dokument">
          <xsl:with-param name="dokLayers" select="msg:Layer"/>
        </xsl:call-template>
      </xsl:for-each>
    </xsl:if>
  </xsl:template>

  <!-- the document's heading, then each given layer: its sections and its own fields -->
  <xsl:template name="dokument">
    <xsl:param name="dokLayers"/>
    <h2><xsl:value-of select="concat(local-name(), ' ', @Nummer)"/></h2>
    <xsl:for-each select="$dokLayers">
      <xsl:call-template name="layer">
        <xsl:with-param name="bereiche" select="msg:Bereich"/>
      </xsl:call-template>
      <xsl:call-template name="tabelle"/>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
