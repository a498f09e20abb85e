<?xml version="1.0" encoding="UTF-8"?>
<!-- Formularansicht: the main fields (those without subfields) of the wmsg document; the _full view shows every field -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="common.xsl"/>
  <xsl:variable name="title" select="'Notifizierungsformular (Formularansicht)'"/>
  <xsl:template name="inhalt">
    <table><xsl:apply-templates select="$top/*/*[not(*)]" mode="feld"/></table>
  </xsl:template>
</xsl:stylesheet>
