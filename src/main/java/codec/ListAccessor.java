/*
 * Public entry point that exposes ListHolder's package-private shared list.
 */
package codec;

import java.util.List;

public abstract class ListAccessor
{
  public static List getList()
  {
    return ListHolder.getList();
  }
}
