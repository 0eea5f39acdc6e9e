/*
 * Checks that Lucene.getAnalyzer picks the Brazilian analyzer for the pt-BR tag and falls back to
 * the standard analyzer for an unknown tag.
 */
package be.re.util;

import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.junit.Assert;
import org.junit.Test;

public class LuceneTest
 {
  @Test
  public void analyzerByLanguageTag()
   {
    // Help passes the tag of the default locale.
    Assert.assertTrue(Lucene.getAnalyzer(Util.getLanguageTag(new java.util.Locale("pt", "BR")))
     instanceof BrazilianAnalyzer);
    Assert.assertTrue(Lucene.getAnalyzer("xx") instanceof StandardAnalyzer);
   }
 }
