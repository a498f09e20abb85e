<?xml version="1.0" encoding="UTF-8"?>
<!-- Shared templates of the views: the parameters, the selected document, its layers, sections and fields.
     A view imports this file and sets $title and $bereich, or overrides the template "inhalt". -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
  xmlns:msg="urn:eanv:nachricht" xmlns:ds="http://www.w3.org/2000/09/xmldsig#"
  xmlns:fxs="urn:eanv:fxs" exclude-result-prefixes="msg ds fxs">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="positionsnummer" select="1"/>
  <xsl:param name="layerName" select="''"/>
  <xsl:param name="positionsnummerCharge" select="0"/>
  <xsl:param name="positionsnummerUNS" select="0"/>
  <xsl:param name="CURRENT_DATE" select="''"/>
  <xsl:param name="SUPPRESS_HEADER" select="'false'"/>

  <!-- the section that the view shows, and its heading -->
  <xsl:variable name="bereich" select="''"/>
  <xsl:variable name="title" select="$bereich"/>

  <xsl:variable name="top" select="/msg:Nachricht/msg:Nutzdaten/*"/>
  <!-- the selected document: in a register extract the Deckblatt or the chosen charge document -->
  <xsl:variable name="doc" select="$top[not(self::msg:RegisterAuszug)]
    | $top/msg:Deckblatt[$positionsnummerCharge = 0]/*
    | $top/msg:Charge[position() = $positionsnummerCharge]/*[position() = $positionsnummerUNS + 1]"/>
  <!-- the layers as the document stood at the chosen layer (positionsnummer 1 = the newest) -->
  <xsl:variable name="layers" select="$doc/msg:Layer[position() &lt;= count($doc/msg:Layer) - $positionsnummer + 1]"/>
  <!-- in a Mitteilung the chosen FXS document: the positionsnummer-th of the first FXS document's type -->
  <xsl:variable name="fxsDok" select="$top/fxs:Dokument[@Typ = $top/fxs:Dokument[1]/@Typ][position() = $positionsnummer]"/>

  <xsl:template match="/">
    <html>
      <head>
        <title><xsl:value-of select="$title"/></title>
        <style>body { font-family: sans-serif; } table { border-collapse: collapse; margin-bottom: 1em; }
          th, td { border: 1px solid #999; padding: 2px 6px; text-align: left; vertical-align: top; }</style>
      </head>
      <body>
        <xsl:if test="$SUPPRESS_HEADER != 'true'">
          <h1><xsl:value-of select="$title"/></h1>
          <p>
            <xsl:if test="$doc/@Nummer">Nummer: <xsl:value-of select="$doc/@Nummer"/><br/></xsl:if>
            <xsl:if test="$layerName != ''">Sicht: <xsl:value-of select="$layerName"/></xsl:if>
          </p>
        </xsl:if>
        <xsl:call-template name="inhalt"/>
      </body>
    </html>
  </xsl:template>

  <!-- the section $bereich in each shown layer; without $bereich the fields of the document -->
  <xsl:template name="inhalt">
    <xsl:if test="$bereich = ''">
      <xsl:for-each select="$top"><xsl:call-template name="tabelle"/></xsl:for-each>
    </xsl:if>
    <xsl:for-each select="$layers[msg:Bereich/@Name = $bereich]">
      <xsl:call-template name="layer">
        <xsl:with-param name="bereiche" select="msg:Bereich[@Name = $bereich]"/>
      </xsl:call-template>
    </xsl:for-each>
    <xsl:if test="$bereich != '' and not($layers/msg:Bereich[@Name = $bereich])">
      <p>Der Bereich <xsl:value-of select="$bereich"/> ist in dieser Sicht nicht vorhanden.</p>
    </xsl:if>
  </xsl:template>

  <!-- a layer's heading, then the given sections -->
  <xsl:template name="layer">
    <xsl:param name="bereiche"/>
    <h2>Layer <xsl:value-of select="count(preceding-sibling::msg:Layer) + 1"/>. <xsl:value-of select="@Name"/></h2>
    <xsl:for-each select="$bereiche">
      <h3><xsl:value-of select="@Name"/></h3>
      <xsl:call-template name="tabelle"/>
    </xsl:for-each>
  </xsl:template>

  <!-- the fields of the context element as a table -->
  <xsl:template name="tabelle">
    <table><xsl:apply-templates select="*" mode="feld"/></table>
  </xsl:template>

  <xsl:template match="*" mode="feld">
    <tr>
      <th><xsl:value-of select="local-name()"/></th>
      <td>
        <xsl:choose>
          <xsl:when test="*"><xsl:call-template name="tabelle"/></xsl:when>
          <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
        </xsl:choose>
      </td>
    </tr>
  </xsl:template>
  <xsl:template match="msg:Dateianhang" mode="feld">
    <tr><th>Dateianhang</th><td><xsl:value-of select="@Dateiname"/></td></tr>
  </xsl:template>
  <xsl:template match="ds:Signature | msg:Bereich | msg:Layer" mode="feld"/>
</xsl:stylesheet>
