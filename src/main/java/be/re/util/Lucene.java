/*
 * Maps a language code to a Lucene Analyzer by scanning a fixed table. The table's analyzers are
 * built once at class load, and the same instance is handed out on every matching call, while a
 * null or unmatched code gets a new StandardAnalyzer.
 */
package be.re.util;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.br.BrazilianAnalyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.cn.ChineseAnalyzer;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.el.GreekAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.analysis.snowball.SnowballAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.th.ThaiAnalyzer;

/**
 * An utility class for Lucene. Chooses the analyzer for a language by
 * matching the language code prefix.
 */
public class Lucene {

  /**
   * Order matters because the first matching prefix wins: pt-br sits before pt so that Brazilian
   * codes reach the Brazilian analyzer, since pt-br also starts with pt.
   */
  private static final Object[][] analyzers = new Object[][] {
    // Czech
    {"cs", new CzechAnalyzer()},
    // Danish
    {"da", new SnowballAnalyzer("Danish")},
    // German
    {"de", new GermanAnalyzer()},
    // Greek
    {"el", new GreekAnalyzer()},
    // English
    {"en", new StandardAnalyzer()},
    // Spanish
    {"es", new SnowballAnalyzer("Spanish")},
    // Finnish
    {"fi", new SnowballAnalyzer("Finnish")},
    // French
    {"fr", new FrenchAnalyzer()},
    // Italian
    {"it", new SnowballAnalyzer("Italian")},
    // Japanese
    {"ja", new CJKAnalyzer()},
    // Korean
    {"ko", new CJKAnalyzer()},
    // Dutch
    {"nl", new DutchAnalyzer()},
    // Norwegian
    {"no", new SnowballAnalyzer("Norwegian")},
    // Brazilian
    {"pt-br", new BrazilianAnalyzer()},
    // Portuguese
    {"pt", new SnowballAnalyzer("Portuguese")},
    // Russian
    {"ru", new RussianAnalyzer()},
    // Swedish
    {"sv", new SnowballAnalyzer("Swedish")},
    // Thai
    {"th", new ThaiAnalyzer()},
    // Chinese
    {"zh", new ChineseAnalyzer()}
  };

  /**
   * Matching is a case-sensitive startsWith, so en-GB finds the English entry while EN falls
   * through to the default.
   */
  public static Analyzer getAnalyzer(String language) {
    if (language == null) {
      return new StandardAnalyzer();
    }
    for (int i = 0; i < analyzers.length; i++) {
      // A regional suffix is ignored unless it is listed, so nl-BE uses the Dutch analyzer.
      if (language.startsWith((String)analyzers[i][0])) {
        return (Analyzer)analyzers[i][1];
      }
    }
    return new StandardAnalyzer();
  }
}
