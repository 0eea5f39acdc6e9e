package be.re.util;

import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.snowball.SnowballAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.junit.Assert;
import org.junit.Test;

public class LuceneTest
 {
  @Test
  public void analyzerByLanguageTag()
   {
    Assert.assertTrue(Lucene.getAnalyzer("fr") instanceof FrenchAnalyzer);
    Assert.assertTrue(Lucene.getAnalyzer("nl-BE") instanceof DutchAnalyzer);
    Assert.assertTrue(Lucene.getAnalyzer("pt-PT") instanceof SnowballAnalyzer);
    Assert.assertTrue(Lucene.getAnalyzer("xx") instanceof StandardAnalyzer);
    Assert.assertTrue(Lucene.getAnalyzer(null) instanceof StandardAnalyzer);
   }

  @Test
  public void brazilianFromATagWithAnUpperCaseRegion()
   {
    Assert.assertTrue(Lucene.getAnalyzer(Util.getLanguageTag(new java.util.Locale("pt", "BR")))
     instanceof BrazilianAnalyzer);
   }
 }
