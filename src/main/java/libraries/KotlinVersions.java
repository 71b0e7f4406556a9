/*
 * Returns the runtime Kotlin standard library version string, or null when that library is absent.
 */
package libraries;

import kotlin.KotlinVersion;

public abstract class KotlinVersions {

  public static String getKotlinVersion(){
    try {
      return KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError error){
      return null;
    }
  }
}
