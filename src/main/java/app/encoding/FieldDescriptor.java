/*
 * An immutable description of an encoded field: a name plus annotations keyed by their annotation
 * type. Descriptors come from of, which has no annotations, or from the builder. Equality and
 * hashing cover both the name and the annotation map, so of("id") equals builder("id").build().
 */
package app.encoding;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {
   private final String name;
   private final Map properties;

   private FieldDescriptor(String name, Map properties) {
      this.name = name;
      this.properties = properties;
   }

   public static FieldDescriptor.Builder builder(String name) {
      return new FieldDescriptor.Builder(name);
   }

   public static FieldDescriptor of(String name) {
      return new FieldDescriptor(name, Collections.emptyMap());
   }

   public String getName() {
      return this.name;
   }

   /**
    * Returns null when no annotation of that type was added.
    */
   public Annotation getProperty(Class type) {
      return (Annotation)this.properties.get(type);
   }

   @Override
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof FieldDescriptor)) {
         return false;
      } else {
         FieldDescriptor descriptor = (FieldDescriptor)other;
         return !this.name.equals(descriptor.name)?false:this.properties.equals(descriptor.properties);
      }
   }

   @Override
   public int hashCode() {
      return this.name.hashCode() * 31 + this.properties.hashCode();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("FieldDescriptor{name=");
      builder.append(this.name);
      builder.append(", properties=");
      // Prints only the annotations, not their type keys.
      builder.append(this.properties.values());
      builder.append("}");
      return builder.toString();
   }

   public static final class Builder {
      private final String name;
      /**
       * Created on the first addProperty call, so a builder with no annotations builds with the
       * empty map, like of.
       */
      private Map properties = null;

      Builder(String name) {
         this.name = name;
      }

      public FieldDescriptor build() {
         Map result;
         if(this.properties == null) {
            result = Collections.emptyMap();
         } else {
            // immutable snapshot, so later addProperty calls do not leak into built descriptors
            HashMap copy = new HashMap(this.properties);
            result = Collections.unmodifiableMap(copy);
         }

         return new FieldDescriptor(this.name, result);
      }

      public <T extends Annotation> FieldDescriptor.Builder addProperty(T annotation) {
         if(this.properties == null) {
            this.properties = new HashMap();
         }

         // Keyed by annotation type, so adding a second annotation of the same type replaces the
         // first.
         this.properties.put(annotation.annotationType(), annotation);
         return this;
      }
   }
}
