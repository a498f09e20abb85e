<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:variable name="title" select="'OSCI-Quittung'"/>
  <!-- an Envelope is no msg:Nachricht: its fields are those of the root -->
  <xsl:variable name="top" select="/*"/>
</xsl:stylesheet>
