/*
 * Mutable pair of two public string fields, key and value, with no checks.
 */
package jp.co.soltavex.gangroad;

public class StringPair
{
  public String key;
  public String value;
}
