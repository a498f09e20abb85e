<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="all_en.xsl"/>
  <xsl:variable name="title" select="'alle Seiten RE'"/>
</xsl:stylesheet>
