/*
 * Receives named fields. Each add writes one value under a FieldDescriptor, with overloads for
 * primitives and objects, and returns a context so calls can be chained.
 */
package app.encoding;

import java.io.IOException;

public interface ObjectEncoderContext {
   ObjectEncoderContext add(FieldDescriptor field, double value) throws IOException;

   ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException;

   ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException;

   ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException;

   ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException;
}
