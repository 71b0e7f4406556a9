/*
 * Holds a shared static list; each synchronized read marks it as accessed.
 */
package codec;

import java.util.List;

abstract class ListHolder
{
  private static List list;
  private static boolean listAccessed;
  
  static synchronized List getList()
  {
    listAccessed = true;
    return list;
  }
}
